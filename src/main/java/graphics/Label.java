package graphics;

public class Label extends Sprite
{

	// the font that all labels draw with, set by the caller after BitmapFont.load
	public static BitmapFont font;
	public String text;


	public Label()
	{
		frameSet = TextLayer.fontFrames;
	}


	public Label(String s)
	{
		this();
		setText(s);
	}


	/**
	 * The size is the text's width by the font's glyph height.
	 */
	public final void setText(String s)
	{
		text = s;
		setSize(font.stringWidth(s), font.glyphHeight);
	}


	public final void setStyle(int color)
	{
		setColor(color);
	}


	protected int computeHash(int ax, int ay, int aScale)
	{
		return super.computeHash(ax, ay, aScale) + text.hashCode();
	}


	/**
	 * With a frame, the frame is drawn in place of the text. Otherwise the opacity is the glyphs'
	 * shade, so that full opacity also drops the shadow.
	 */
	void renderChildren(int pixels[], int bufW, int bufH, int dl, int dt, int dr, int db)
	{
		if (frameIndex != -1)
		{
			super.renderChildren(pixels, bufW, bufH, dl, dt, dr, db);
			return;
		}
		int x = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\t')
			{
				x += font.nextTabStop(x);
			}
			else
			{
				font.drawGlyph(c, pixels, bufW, bufH, dl, dt, dr, db, worldX + (x << 15), worldY,
							   color, opacity);
				x += font.charWidth(c);
			}
		}
	}


}
