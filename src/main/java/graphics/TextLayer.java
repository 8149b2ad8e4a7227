/*
 * Runs a menu whose entries are Sprite children, one of which is held in selected. An entry's
 * highlight target is its last child, or the entry itself if it has no children; markSelected
 * raises the target to opacity 32768 and unselect lowers it to lineHeight. handleKey handles
 * pointer clicks (key 5 with coordinates), list movement (keys 3 and 4 when selectionMode is 0)
 * and tag shortcuts, and returns the chosen entry's tag as a char. A nonzero selectionMode
 * switches to a grid of square icon cells of that pixel size, which layoutGrid places.
 */
package graphics;

public class TextLayer extends Sprite
{

	public int lineHeight;
	public static PagedReader fontFrames;
	public Sprite selected;
	public int selectionMode;
	static int defaultColor;
	public static boolean markupEnabled = false;


	/**
	 * The first character becomes the tag. With markupEnabled and a space in the second position,
	 * both characters are dropped from the text.
	 */
	public final Label createEntry(String s)
	{
		char c = s.charAt(0);
		if (markupEnabled && s.charAt(1) == ' ')
		{
			s = s.substring(2);
		}
		return createTaggedEntry(s, c);
	}


	/**
	 * Pads the layer by 3 pixels above and below each entry with markup, 2 without.
	 */
	public final Label createTaggedEntry(String s, int tag)
	{
		Label label = new Label();
		label.setText(s);
		label.setTag(tag);
		if (markupEnabled)
		{
			height += 3;
		}
		else
		{
			height += 2;
		}
		addEntry(label);
		if (markupEnabled)
		{
			height += 3;
		}
		else
		{
			height += 2;
		}
		return label;
	}


	public final Label createItemWithTag(String s, int frame)
	{
		Label label = createEntry(s);
		label.setFrame(frame);
		return label;
	}


	/**
	 * The first entry becomes selected; later entries start at half opacity.
	 */
	public final void addEntry(Sprite entry)
	{
		if (selected == null)
		{
			selected = entry;
		}
		else
		{
			entry.setOpacity(16384);
		}
		appendHorizontal(entry);
	}


	/**
	 * Adds a square cell of the layer's colour with a fontFrames frame centred inside it at the
	 * dimmed opacity. findLastChild makes that icon the highlight target.
	 */
	public final void addFramedSprite(int tag, int frame)
	{
		int size = selectionMode;
		Sprite cell = new Sprite();
		cell.color = color;
		cell.setTag(tag);
		cell.setSize(size, size);
		attachChild(cell);
		Sprite icon = new Sprite();
		icon.assignFrame(fontFrames, frame);
		icon.setPos(size - icon.width >> 1, size - icon.height >> 1);
		icon.setOpacity(lineHeight);
		cell.appendChild(icon);
	}


	private final void unselect()
	{
		Sprite last = findLastChild();
		if (last != null)
		{
			last.setOpacity(lineHeight);
		}
	}


	public final Sprite findLastChild()
	{
		Sprite result = selected;
		if (result != null && result.firstChild != null)
		{
			for (result = result.firstChild; result.nextSibling != null; result = result.nextSibling)
			{
				;
			}
		}
		return result;
	}


	/**
	 * A frameless target is cast to Label.
	 */
	public final Label getSelectedLabel()
	{
		Sprite last = findLastChild();
		if (last != null && last.frameIndex == -1)
		{
			return (Label)last;
		}
		return null;
	}


	public final char handleKey(char key, int x, int y)
	{
		// In grid mode, each call fades the selected cell's icon by 512 toward lineHeight.
		if (selectionMode != 0 && selected != null)
		{
			Sprite sel = selected;
			if (sel.firstChild != null)
			{
				sel = sel.firstChild;
			}
			if (sel.opacity > lineHeight)
			{
				sel.opacity -= 512;
			}
		}
		// Grid mode hits cells by inclusive bounds. List mode checks the layer's bounds and then
		// picks the entry by row alone. A miss clears the key.
		if (key == 5 && (x != 0 || y != 0))
		{
			Sprite child;
			if (selectionMode != 0)
			{
				child = firstChild;
				while (child != null)
				{
					if (x >= child.left &&
						x <= child.right &&
						y >= child.top &&
						y <= child.bottom)
					{
						unselect();
						selected = child;
						markSelected();
						return (char)child.tag;
					}
					child = child.nextSibling;
				}
			}
			else if (x >= left && x < right && y >= top && y < bottom)
			{
				child = firstChild;
				while (child != null)
				{
					if (y >= child.top && y < child.bottom)
					{
						unselect();
						selected = child;
						markSelected();
						return (char)child.tag;
					}
					child = child.nextSibling;
				}
			}
			key = 0;
		}
		if (selectionMode == 0)
		{
			Sprite prev;
			if (key == 3)
			{
				unselect();
				prev = firstChild;
				// Stops on the sibling before the selection; from the first entry it wraps to the
				// last.
				for (Sprite cur = prev.nextSibling;
					 cur != selected && cur != null;
					 cur = cur.nextSibling)
				{
					prev = cur;
				}
				selected = prev;
				markSelected();
				return '\0';
			}
			if (key == 4)
			{
				unselect();
				selected = selected.nextSibling;
				if (selected == null)
				{
					selected = firstChild;
				}
				markSelected();
				return '\0';
			}
			if (key == 5 || key == 10)
			{
				return (char)selected.tag;
			}
			// Keys 1 and 2 confirm only when the label text contains a colon.
			if (key == 1 || key == 2)
			{
				Label label = getSelectedLabel();
				if (label != null)
				{
					if (label.text.indexOf(':') != -1)
					{
						return (char)selected.tag;
					}
				}
			}
		}
		if (key != 0)
		{
			// Any remaining key selects the first entry whose tag equals it.
			for (Sprite child = firstChild; child != null; child = child.nextSibling)
			{
				if (child.tag == key)
				{
					unselect();
					selected = child;
					markSelected();
					return key;
				}
			}

		}
		return key;
	}


	/**
	 * Places cells in pairs on the left and right edges and spreads the rest along one bottom row.
	 * For seven cells in 320 by 240: rows is 3, rowHeight is 80 and colWidth is 96, so two pairs
	 * fill two rows and three cells go below.
	 */
	public final void layoutGrid(int totalWidth, int totalHeight)
	{
		int cell = selectionMode;
		if (cell == 0)
		{
			return;
		}
		Sprite child = firstChild;
		int rows;
		for (rows = 0; child != null; rows++)
		{
			child = child.nextSibling;
		}
		rows = rows - 1 >> 1;
		child = firstChild;
		int margin = 32;
		int rowHeight = totalHeight / rows;
		int colWidth = margin + (totalWidth - (margin << 2)) / 3;
		int inset = colWidth - margin >> 1;
		if (rowHeight > colWidth)
		{
			rowHeight = colWidth;
		}
		int rowGap = rowHeight - margin >> 1;
		int y = 0;
		int x = -inset;
		width = 0;
		height = rows * rowHeight - rowGap;
		int offX = colWidth - cell >> 1;
		int offY = rowHeight - cell >> 1;
		while (child != null && rows > 1)
		{
			child.setPos(x + offX, y + offY);
			Sprite partner = child.nextSibling;
			partner.setPos(totalWidth + inset - colWidth + offX, y + offY);
			child = partner.nextSibling;
			y += rowHeight;
			rows--;
		}
		for (; child != null; child = child.nextSibling)
		{
			child.setPos(x + offX, y + offY);
			x += colWidth;
		}

	}


	/**
	 * Falls back to the first entry when nothing is selected.
	 */
	public final void markSelected()
	{
		if (selected == null)
		{
			selected = firstChild;
		}
		Sprite last = findLastChild();
		if (last == null)
		{
			return;
		}
		last.setOpacity(32768);
	}


	/**
	 * When several entries share the tag, the last one ends up selected.
	 */
	public final void selectByTag(int tag)
	{
		for (Sprite child = firstChild; child != null; child = child.nextSibling)
		{
			if (child.tag == tag && child != selected)
			{
				if (selected != null)
				{
					unselect();
				}
				selected = child;
				markSelected();
			}
		}
	}


	public final void selectByIndex(int i)
	{
		if (selected != null)
		{
			unselect();
		}
		int index = 0;
		for (Sprite child = firstChild; child != null; child = child.nextSibling)
		{
			if (index == i)
			{
				selected = child;
				markSelected();
				return;
			}
			index++;
		}
	}


	/**
	 * Returns the child count when the selection is not found.
	 */
	public final int getSelectedIndex()
	{
		int i = 0;
		Sprite child = firstChild;
		while (child != null && child != selected)
		{
			child = child.nextSibling;
			i++;
		}
		return i;
	}


	public static final void setDefaultColor(int color)
	{
		defaultColor = color;
	}

	/**
	 * lineHeight 16384 serves as the dimmed opacity. zOrder -1000 places the layer after siblings
	 * of higher order in appendChild.
	 */
	public TextLayer()
	{
		color = defaultColor;
		lineHeight = 16384;
		zOrder = -1000;
	}
}
