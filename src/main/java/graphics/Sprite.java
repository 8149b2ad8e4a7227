/*
 * Builds a tree of rectangular nodes and draws it into an int ARGB pixel buffer; each node keeps a
 * singly linked child list through firstChild and nextSibling, with a back link in parent.
 * Positions are fixed point with 15 fraction bits (setPos shifts whole pixels left by 15), and
 * scales use 32768 as 1.0. updateTransform walks the tree from the root, accumulating position and
 * scale, and for each node with nonzero width recomputes its pixel bounds in applyTransform only
 * when computeHash changes. renderChildren then fills each node with a frame, a gradient or a flat
 * colour and recurses into the children, clipped to their bounds. Zero-width nodes get no bounds
 * of their own: they draw within their parent's clip and hit-test through their children.
 */
package graphics;

public class Sprite extends FixedMath
{

	/**
	 * Fixed point opacity passed to decodeTile; the constructors start it at 32768.
	 */
	public int opacity;
	public Sprite firstChild;
	public Sprite parent;
	public Sprite nextSibling;
	public int color;
	// gradient end colour; 0 gives a flat fill
	int gradientColor;
	/**
	 * Last computeHash value seen by updateTransform.
	 */
	int layoutHash;
	// user value associated with this sprite
	public int tag;
	PagedReader frameSet;
	// index of the current frame in frameSet, or -1 for none
	public int frameIndex;
	public boolean snapToGrid;
	/**
	 * Scale relative to the parent, 32768 being 1.0, multiplied into the inherited scale by
	 * updateTransform.
	 */
	int depth;
	/**
	 * Clamped absolute scale from the last applyTransform, passed to decodeTile.
	 */
	int scale;
	// lower clamp for the scale
	public int minScale;
	int maxScale;
	public boolean centred;
	/**
	 * Pixel bounds set by applyTransform; left and top are inclusive, right and bottom exclusive,
	 * as renderChildren and hitTest use them.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;
	/**
	 * Absolute fixed point top-left after the scaled pivot is subtracted.
	 */
	int worldX;
	int worldY;
	public int fixedX;
	public int fixedY;
	/**
	 * Sort key for appendChild, with larger values nearer the head of the list.
	 */
	int zOrder;
	public int width;
	public int height;
	public int pivotX;
	public int pivotY;
	public int extraA;
	public int extraB;
	public int extraC;
	public int padding;

	/**
	 * Margin in pixels shared by all sprites, applied on both sides of each child that
	 * appendHorizontal stacks.
	 */
	public static int offsetX;


	/**
	 * Keeps the siblings in non-increasing zOrder and puts the child after any siblings of equal
	 * order, so orders 5, 3, 0 plus a new 3 give 5, 3, new, 0. A child that already has a parent
	 * is ignored.
	 */
	public final void appendChild(Sprite child)
	{
		if (child.parent != null)
		{
			return;
		}
		int order = child.zOrder;
		Sprite prev = null;
		Sprite cur;
		for (cur = firstChild; cur != null && order <= cur.zOrder; cur = cur.nextSibling)
		{
			prev = cur;
		}
		child.nextSibling = cur;
		if (prev == null)
		{
			firstChild = child;
		}
		else
		{
			prev.nextSibling = child;
		}
		child.parent = this;
	}


	public final Label addLabel(String s)
	{
		Label label = new Label(s);
		appendHorizontal(label);
		return label;
	}


	public final Label addLabelWithStyle(String s, int color)
	{
		Label label = new Label(s);
		label.setStyle(color);
		appendHorizontal(label);
		return label;
	}


	/**
	 * Stacks the child below the current content at x = offsetX, then grows height by the child's
	 * height and widens to fit it. With offsetX 4, width 50 and a child 60 wide, the width becomes
	 * 68.
	 */
	public final void appendHorizontal(Sprite child)
	{
		attachChild(child);
		int i = child.width + (offsetX << 1);
		if (i > width)
		{
			width = i;
		}
		child.setPos(offsetX, height);
		height += child.getHeight();
	}


	/**
	 * Uses this node's current pixel size, so set that size before calling.
	 */
	public final void addCentred(Sprite child)
	{
		attachChild(child);
		child.setPos(width - child.width >> 1,
				 height - child.getHeight() >> 1);
	}


	public final Label addTextNode(String s)
	{
		Label label = new Label(s);
		addRightAligned(label);
		return label;
	}


	public final Label addTextNodeWithStyle(String s, int color)
	{
		Label label = new Label(s);
		label.setStyle(color);
		addRightAligned(label);
		return label;
	}


	/**
	 * Shifting the spare width by 14 instead of 15 halves it in fixed point. With width 100 and a
	 * child 40 wide, the child lands 30 pixels from the left.
	 */
	public final void addRightAligned(Sprite child)
	{
		appendHorizontal(child);
		child.setFixedPos(
			width - child.width << 14,
			child.getFixedY());
	}


	/**
	 * Appends at the tail regardless of zOrder and without checking for an existing parent.
	 */
	public final void attachChild(Sprite child)
	{
		Sprite last;
		for (last = firstChild; last != null; )
		{
			Sprite next = last.nextSibling;
			if (next == null)
			{
				break;
			}
			last = next;
		}
		if (last == null)
		{
			firstChild = child;
		}
		else
		{
			last.nextSibling = child;
		}
		child.parent = this;
	}


	public final void translate(int dx, int dy)
	{
		fixedX += dx;
		fixedY += dy;
	}


	/**
	 * Centres within the rectangle from (x1, y1) to (x2, y2), but only y is clamped into 0..y2.
	 */
	public final void centerIn(int x1, int y1, int x2, int y2)
	{
		int x = x1 + (x2 - x1 - width >> 1);
		int y = y1 + (y2 - y1 - height >> 1);
		if (y < 0)
		{
			y = 0;
		}
		else if (y + height > y2)
		{
			y = y2 - height;
		}
		setPos(x, y);
	}


	/**
	 * A change is detected only when this sum differs from layoutHash.
	 */
	protected int computeHash(int ax, int ay, int aScale)
	{
		return ax
			 + (ay << 10)
			 + aScale
			 + width
			 + (height << 10)
			 + frameIndex
			 + color
			 + gradientColor
			 + opacity;
	}


	/**
	 * Calls the no-argument constructor. Any failure yields null, including a class that is not a
	 * Sprite.
	 */
	public static final Sprite createByName(String s)
	{
		try
		{
			Class cls = Class.forName(s);
			if (cls == null)
			{
				throw new Exception("null forName " + s);
			}
			return (Sprite)cls.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}


	void renderChildren(int pixels[], int bufW, int bufH, int dl, int dt, int dr, int db)
	{
		if (frameIndex != -1)
		{
			frameSet.decodeTile(frameIndex, pixels, bufW, bufH,
								dl, dt, dr, db,
								worldX, worldY,
								scale,
								zOrder >> 15,
								opacity);
		}
		else if (gradientColor != 0)
		{
			// step maps the height onto lerpColor's 0..32768 range. For height 64, step is 512, so
			// the row 32 pixels below top gets t = 16384, the midpoint colour.
			int step = 32768 / height;
			for (int y = dt; y < db; y++)
			{
				blendSpan(pixels, bufW, bufH, dl, y, dr, y + 1,
						  lerpColor(color, gradientColor, (y - top) * step));
			}
		}
		else
		{
			blendSpan(pixels, bufW, bufH, dl, dt, dr, db, color);
		}
		// Zero-width children get this clip unchanged. Other children get it intersected with
		// their bounds and are skipped when the intersection is empty.
		for (Sprite child = firstChild; child != null; child = child.nextSibling)
		{
			if (child.width == 0)
			{
				child.renderChildren(pixels, bufW, bufH, dl, dt, dr, db);
			}
			else
			{
				int cl = child.left;
				int ct = child.top;
				int cr = child.right;
				int cb = child.bottom;
				if (cl < dl)
				{
					cl = dl;
				}
				if (ct < dt)
				{
					ct = dt;
				}
				if (cr > dr)
				{
					cr = dr;
				}
				if (cb > db)
				{
					cb = db;
				}
				if (cl < cr && ct < cb)
				{
					child.renderChildren(pixels, bufW, bufH, cl, ct, cr, cb);
				}
			}
		}
	}


	/**
	 * Fills columns l..r-1 of rows t..b-1 according to the alpha byte of color. Nothing is
	 * bounds-checked, so callers pass a rectangle already clipped to the buffer.
	 */
	final void blendSpan(int pixels[], int bufW, int bufH, int l, int t, int r, int b, int color)
	{
		int a = unsignedShift(color, 24);
		if (a == 0)
		{
			return;
		}
		int p = t * bufW + l;
		int w = r - l;
		if (a == 255)
		{
			// opaque
			for (int x = 0; x < w; x++)
			{
				pixels[p + x] = color;
			}
			// Only the first row is written pixel by pixel; the later rows are copied from it.
			int s0 = p;
			for (int y = t + 1; y < b; y++)
			{
				p += bufW;
				System.arraycopy(pixels, s0, pixels, p, w);
			}
		}
		else if (a == 128)
		{
			// 50%
			int half = (color >> 1) & 0x7f7f7f;
			// Halving both colours and adding them averages each channel. The 0x7f masks stop the
			// bit shifted out of one channel from entering the next.
			for (int y = t; y < b; y++)
			{
				for (int x = 0; x < w; x++)
				{
					int q = p + x;
					pixels[q] = ((pixels[q] >> 1) & 0x7f7f7f) + half;
				}
				p += bufW;
			}
		}
		else
		{
			// alpha blend
			int na = (a * (color >> 16 & 0xff) & 0xff00) << 8;
			na |= a * (color >> 8 & 0xff) & 0xff00;
			na |= (a * (color & 0xff) & 0xff00) >> 8;
			// Each channel becomes floor(a*c/256) + floor((255-a)*s/256), with the colour term na
			// computed once. A 255 channel at a=192 over black gives 191.
			int inv = 255 - a;
			for (int y = t; y < b; y++)
			{
				for (int x = 0; x < w; x++)
				{
					int q = p + x;
					int s = pixels[q];
					int blend = (inv * (s >> 16 & 0xff) & 0xff00) << 8;
					blend |= inv * (s >> 8 & 0xff) & 0xff00;
					blend |= (inv * (s & 0xff) & 0xff00) >> 8;
					pixels[q] = na + blend;
				}
				p += bufW;
			}
		}
	}


	/**
	 * Changing layoutHash for every node in the subtree makes an unchanged node's recomputed hash
	 * mismatch, so the next updateTransform recomputes its bounds.
	 */
	public final void markDirty()
	{
		refreshBounds();
		layoutHash++;
		for (Sprite child = firstChild; child != null; child = child.nextSibling)
		{
			child.markDirty();
		}
	}


	public final int getOpacity()
	{
		return opacity;
	}


	public final int getHeight()
	{
		return height;
	}


	public final int getTag()
	{
		return tag;
	}


	public final int getDepth()
	{
		return depth;
	}


	public final int getWidth()
	{
		return width;
	}


	public final int getExtraA()
	{
		return extraA;
	}


	public final int getExtraB()
	{
		return extraB;
	}


	public final int getExtraC()
	{
		return extraC;
	}


	public final int getFixedX()
	{
		return fixedX;
	}


	public final int getFixedY()
	{
		return fixedY;
	}


	public final boolean isAttached()
	{
		return parent != null;
	}


	public final void detach()
	{
		if (parent != null)
		{
			parent.removeChild(this);
		}
	}


	public final boolean containsPoint(int x, int y)
	{
		return hitTest(x, y, 0);
	}


	/**
	 * t widens the box on every side.
	 */
	public final boolean hitTest(int x, int y, int t)
	{
		int l = left;
		// Undoes the leftward shift that applyTransform gives centred nodes, half the pixel
		// height.
		if (centred)
		{
			l += bottom - top >> 1;
		}
		if (width != 0)
		{
			return l - t <= x && x < right + t && top - t <= y && y < bottom + t;
		}
		for (Sprite child = firstChild; child != null; child = child.nextSibling)
		{
			if (child.hitTest(x, y, t))
			{
				return true;
			}
		}
		return false;
	}


	public final void refreshBounds()
	{
		propagateDirty(left, top, right, bottom);
	}


	/**
	 * Sprite's own version only forwards a non-empty rectangle up to the root. The method is not
	 * final, so any effect comes from an override.
	 */
	void propagateDirty(int l, int t, int r, int b)
	{
		if (parent == null)
		{
			return;
		}
		if (r <= l)
		{
			return;
		}
		parent.propagateDirty(l, t, r, b);
	}


	/**
	 * Needs frameSet and a valid frameIndex.
	 */
	public final void resetFrame()
	{
		frameSet.getPage(frameIndex).recentlyUsed = false;
		frameSet.clock = frameIndex;
	}


	/**
	 * The child is assumed to belong to this node. A child attached elsewhere is marked dirty but
	 * stays linked.
	 */
	public final void removeChild(Sprite child)
	{
		if (child == null || !child.isAttached())
		{
			return;
		}
		// Runs while the child is still linked, so its old bounds reach the parent chain.
		child.markDirty();
		Sprite prev = null;
		for (Sprite cur = firstChild; cur != null; cur = cur.nextSibling)
		{
			if (cur == child)
			{
				Sprite next = cur.nextSibling;
				if (prev == null)
				{
					firstChild = next;
				}
				else
				{
					prev.nextSibling = next;
				}
				child.parent = null;
				child.nextSibling = null;
				return;
			}
			prev = cur;
		}
	}


	public final void removeAll()
	{
		while (firstChild != null)
		{
			removeChild(firstChild);
		}
	}


	/**
	 * Unlike removeAll, this detaches the whole subtree level by level.
	 */
	public final void clearChildren()
	{
		Sprite child;
		while ((child = firstChild) != null)
		{
			removeChild(child);
			child.clearChildren();
		}
	}


	/**
	 * px and py are the parent's absolute fixed point position and aScale its absolute scale. The
	 * 32768 branch skips the multiplications at unit scale.
	 */
	void updateTransform(int px, int py, int aScale)
	{
		int ax;
		int ay;
		int s;
		if (aScale == 32768)
		{
			ax = px + fixedX;
			ay = py + fixedY;
			s = depth;
		}
		else
		{
			ax = px + mulFixed(fixedX, aScale);
			ay = py + mulFixed(fixedY, aScale);
			s = mulFixed(aScale, depth);
		}
		if (width != 0)
		{
			int newHash = computeHash(ax, ay, s);
			if (newHash != layoutHash)
			{
				layoutHash = newHash;
				// Calling it before and after applyTransform propagates both the old rectangle and
				// the new one.
				refreshBounds();
				applyTransform(ax, ay, s);
				refreshBounds();
			}
		}
		for (Sprite child = firstChild; child != null; child = child.nextSibling)
		{
			child.updateTransform(ax, ay, s);
		}
	}


	/**
	 * Adding 0x7fff before each shift rounds up. A wx of 10.5 pixels (344064) gives left 11, and
	 * width 20 at scale 32768 gives right 31.
	 */
	public final void applyTransform(int ax, int ay, int aScale)
	{
		if (snapToGrid)
		{
			// Clearing the 15 fraction bits floors the position to a whole pixel.
			ax &= -32768;
			ay &= -32768;
		}
		if (aScale < minScale)
		{
			aScale = minScale;
		}
		if (aScale > maxScale)
		{
			aScale = maxScale;
		}
		int scaledW = aScale * width;
		scale = aScale;
		int scaledPX = aScale * pivotX;
		int scaledPY = aScale * pivotY;
		int rawH = aScale * height;
		int wx = ax - scaledPX;
		int wy = ay - scaledPY;
		worldX = wx;
		worldY = wy;
		int ax1 = wx + 0x7fff;
		int ay1 = wy + 0x7fff;
		left = ax1 >> 15;
		top = ay1 >> 15;
		right = ax1 + scaledW >> 15;
		bottom = ay1 + rawH >> 15;
		if (centred)
		{
			// rawH >> 16 is half the scaled height in pixels, for example 8 for height 16 at unit
			// scale.
			left -= rawH >> 16;
		}
	}


	public final void setOpacity(int i)
	{
		opacity = i;
	}


	public final void setColor(int i)
	{
		color = i;
	}


	/**
	 * A nonzero value makes renderChildren shade row by row from color.
	 */
	public final void setTileCount(int i)
	{
		gradientColor = i;
	}


	public final void setTag(int i)
	{
		tag = i;
	}


	public final void setFrame(int image)
	{
		assignFrame(frameSet, image);
	}


	/**
	 * Copies size and pivot from the decoded page. With a null reader, the index changes but size
	 * and pivot stay.
	 */
	public final void assignFrame(PagedReader frames, int image)
	{
		if (frames == frameSet && image == frameIndex)
		{
			return;
		}
		frameSet = frames;
		frameIndex = image;
		if (frameSet != null)
		{
			SpriteDecoder frame = frameSet.getPage(image);
			setSize(frame.width, frame.height);
			pivotX = frame.pivotX;
			pivotY = frame.pivotY;
		}
	}


	public final void setDepth(int i)
	{
		depth = i;
	}


	public final void setMaxScale(int i)
	{
		maxScale = i;
	}


	public final void setMinScale(int i)
	{
		minScale = i;
	}


	public void setSize(int i, int j)
	{
		width = i;
		height = j;
	}


	public final void setExtras(int i, int j, int k)
	{
		extraA = i;
		extraB = j;
		extraC = k;
	}


	public final void setPos(int i, int j)
	{
		fixedX = i << 15;
		fixedY = j << 15;
	}


	public final void setFixedPos(int i, int j)
	{
		fixedX = i;
		fixedY = j;
	}


	public final void setZOrder(int i)
	{
		zOrder = i;
	}


	public String toString()
	{
		return "Sprite image " + frameIndex;
	}


	public Sprite()
	{
		opacity = 32768;
		frameIndex = -1;
		depth = 32768;
		minScale = 1;
		maxScale = 0x7fffffff;
	}


	/**
	 * Attaches through appendChild while zOrder is still 0.
	 */
	public Sprite(Sprite parent, PagedReader frameSet, int frame, int x, int y)
	{
		opacity = 32768;
		frameIndex = -1;
		depth = 32768;
		minScale = 1;
		maxScale = 0x7fffffff;
		assignFrame(frameSet, frame);
		setPos(x, y);
		parent.appendChild(this);
	}


	/**
	 * Takes position and size in pixels and leaves the node unattached.
	 */
	public Sprite(int x, int y, int width, int height, int color)
	{
		opacity = 32768;
		frameIndex = -1;
		depth = 32768;
		minScale = 1;
		maxScale = 0x7fffffff;
		setPos(x, y);
		setSize(width, height);
		setColor(color);
	}


}
