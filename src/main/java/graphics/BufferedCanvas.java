package graphics;

public class BufferedCanvas extends Sprite {
    public Display target;
    int[] keyBits = new int[2];
    char[] keyBuffer = new char[10];
    int keyReadPos;
    int keyWritePos;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public boolean paused;
    public int[] backBuffer;
    public static boolean strictMinSize;
    public boolean visible;
    public boolean dirtyFlag;
    int lastFrame;
    public int frameDelta;
    public int[] dirtyRects = new int[64];
    public int dirtyCount;

    public final void releaseBuffer() {
  		if(backBuffer != null) {
  			accountInts(backBuffer);
  			backBuffer = null;
  		}
  	}

  	void renderChildren(int[] pixels, int stride, int ignored, int startX, int startY, int endX, int endY)
  		{
  		int srcWidth = getWidth();
  		int dstIndex = startY*stride + startX;
  		int srcIndex = (startY - top)*srcWidth + (startX - left);
  		int span = endX - startX;
  	
  		for(; startY < endY; startY++) {
  			System.arraycopy(backBuffer, srcIndex, pixels, dstIndex, span);
  			srcIndex += srcWidth;
  			dstIndex += stride;
  		}
  	
  		}

	public void setTarget(Display target) {
  		this.target = target;
  		lastFrame = target.currentFrame();
  	}

  	public final boolean isReady() {
  		return !dirtyFlag;
  	}

  	public final void pushKey(char c) {
  		if(c == '\u0005' && (keyBits[0] & 31) != 0)
  			return;

  		int writePos = keyWritePos;
  		if(++writePos == 10)
  			writePos = 0;

  		if(writePos != keyReadPos) {
  			keyBuffer[keyWritePos] = c;
  			keyWritePos = writePos;
  		}

  		}

	public final void setKeyDown(char c) {
  		if(c <= '9')
  			keyBits[c >> 5] |= 1 << (c & 31);

  		pushKey(c);
  	}

	public final char popKey() {
  		int readPos = keyReadPos;
  		if(readPos == keyWritePos)
  			return '\0';

  		char c = keyBuffer[readPos];
  		if(++readPos == 10)
  			readPos = 0;

  		keyReadPos = readPos;

  		return c;
  	}

  	public final void setKeyUp(char c) {
  		if(c <= '9')
  			keyBits[c >> 5] &= ~(1 << (c & 31));
  	}

  	final void propagateDirty(int x1, int y1, int x2, int y2) {
  		if(parent != null)
  			parent.propagateDirty(x1, y1, x2, y2);
  		else {
  			if((x1 & 1) != 0)
  				--x1;

  			if((x2 & 1) != 0)
  				++x2;

  			if(BufferedCanvas.strictMinSize) {
  				if(x2 - x1 < 8)
  					x2 = x1 + 8;

  				if(y2 - y1 < 8)
  					y2 = y1 + 8;
  			}

  			if(x1 < left)
  				x1 = left;

  			if(x2 > right)
  				x2 = right;

  			if(y1 < top)
  				y1 = top;

  			if(y2 > bottom)
  				y2 = bottom;

  			if(x1 < x2 && y1 < y2) {
  				int[] rects = dirtyRects;
  				int count = dirtyCount;

  				for(int k = 0; k < count;) {
  					int ox1 = rects[k++];
  					int oy1 = rects[k++];
  					int ox2 = rects[k++];
  					int oy2 = rects[k++];

  					int rx1 = ox1;
  					int ry1 = oy1;
  					int rx2 = ox2;
  					int ry2 = oy2;

  					if(rx1 < x1)
  						rx1 = x1;

  					if(ry1 < y1)
  						ry1 = y1;

  					if(rx2 > x2)
  						rx2 = x2;

  					if(ry2 > y2)
  						ry2 = y2;

  					if(rx1 < rx2 && ry1 <= ry2)
  						if(x1 >= ox1 && x2 <= ox2 && y1 >= oy1 && y2 <= oy2) {
  							dirtyCount = count;
  							return;
  						} else {
  							// merge with the overlapping rectangle, drop it and rescan
  							if(x1 > ox1)
  								x1 = ox1;

  							if(y1 > oy1)
  								y1 = oy1;

  							if(x2 < ox2)
  								x2 = ox2;

  							if(y2 < oy2)
  								y2 = oy2;

  							if(k < count)
  								System.arraycopy(rects, k, rects, k - 4, count - k);

  							k = 0;
  							count -= 4;
  						}
  				}

  				if(count > rects.length - 4) {
  					// no room left: the last rectangle grows to cover this one as well
  					count -= 4;
  					x1 = Math.min(x1, rects[count]);
  					y1 = Math.min(y1, rects[count + 1]);
  					x2 = Math.max(x2, rects[count + 2]);
  					y2 = Math.max(y2, rects[count + 3]);
  				}

  				rects[count++] = x1;
  				rects[count++] = y1;
  				rects[count++] = x2;
  				rects[count++] = y2;

  				dirtyCount = count;
  			}
  		}
  	}

  	public final void flushDirty() {
  		if(!isReady())
  			return;

  		updateTransform(0, 0, 32768);

  		int[] rects = dirtyRects;
  		int count = dirtyCount;

  		for(int k = 0; k < count;) {
  			int x1 = rects[k++];
  			int y1 = rects[k++];
  			int x2 = rects[k++];
  			int y2 = rects[k++];

  			if(x1 < x2 && y1 < y2) {
  				super.renderChildren(backBuffer, width, height, x1, y1, x2, y2);

  				if(target == null && parent != null)
  					parent.propagateDirty(left + x1, top + y1, left + x2, top + y2);
  			}
  		}

  		if(target != null && count != 0) {
  			target.flush();
  		}

  		dirtyCount = 0;

  		}

	public final void present() {
  		flushDirty();
  		waitFrame(32);
  	}

  	public void onIdle() {
  	}

  	public void setSize(int newWidth, int newHeight) {
  		if(newWidth != width || newHeight != height) {
  			releaseBuffer();
  			backBuffer = allocInts(newWidth*newHeight);

  			width = newWidth;
  			height = newHeight;

  			left = 0;
  			top = 0;
  			right = newWidth;
  			bottom = newHeight;

  			dirtyCount = 0;
  			propagateDirty(0, 0, newWidth, newHeight);
  		}
  	}

  	public final boolean intersects(Sprite h) {
  		int hLeft = h.left;
  		int hRight = h.right;
  		return hLeft < hRight && hRight > left && hLeft < right &&
  			h.bottom > top && h.top < bottom;
  	}

  	public final void waitFrame(int frames) {
  		if(!isReady()) {
  			return;
  		}

  		int due = lastFrame + frames;
  		int now = target.currentFrame();

  		int wait = due - now;
  		if(wait > 0) {
  			target.advance(wait);
  			now = target.currentFrame();
  		}

  		frameDelta = now - lastFrame;
  		lastFrame = now;

  		}

	final void copyStrip(int x1, int y1, int x2, int y2) {
  		if(x2 > width)
  			x2 = width;

  		if(y2 > height)
  			y2 = height;

  		super.renderChildren(backBuffer, width, height, x1, y1, x2, y2);
  		target.markDirty(x1, y1, x2, y2);

  		waitFrame(10);
  		}

	public final void flushInStrips() {
  		int stripWidth = 40;

  		if(debugEnabled)
  			stripWidth = width >> 3;

  		updateTransform(0, 0, 32768);
  		if(dirtyCount != 0) {
  			for(int x = 0; x < width && isReady() && !paused; x += stripWidth)
  				copyStrip(x, 0, x + stripWidth, height);

  			if(!isReady() || paused)
  				return;

  			dirtyCount = 0;
  		}

  	}

	public final void flushInRows()
		{
		updateTransform(0, 0, 32768);
		if(dirtyCount != 0) {
			for(int y = 0; y < height && isReady() && !paused; y += 20)
				copyStrip(0, y, width, y + 20);

			if(!isReady() || paused)
				return;

			dirtyCount = 0;
		}

	}

}
