/*
 * Loads a run-length encoded bitmap font from a resource and draws its glyphs into an int pixel
 * buffer. load must succeed first: it reads a header of variable-length values, builds
 * glyphOffsets as running totals of each glyph's byte count, stores advances, then reads all run
 * bytes into glyphData. charWidth and stringWidth measure text from spaceWidth and glyphAdvances,
 * and drawGlyph decodes one glyph's runs and blends them in inside a clip rectangle.
 */
package graphics;

import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends FixedMath {
    byte[] glyphData;
    int glyphHeight;
    int baseline;
    int rangeEnd;
    InputStream stream;
    int rangeStart;
    int[] glyphOffsets;
    int spaceWidth;
    int tabWidth;
    short[] glyphAdvances;

    /**
     * Space always measures spaceWidth, even inside the glyph range; codes outside
     * rangeStart..rangeEnd measure 0.
     */
    final int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        } else if (c < rangeStart || c > rangeEnd) {
            return 0;
        }
        return glyphAdvances[c - rangeStart];
    }

    final void drawGlyph(int code, int[] pixels, int rowWidth, int ignored, int clipLeft, int clipTop, int clipRight, int clipBottom, int fixX, int fixY, int color, int shade) {
        if (code < rangeStart || code > rangeEnd) {
            return;
        }

        int index = code - rangeStart;
        // A glyph's runs occupy glyphData from glyphOffsets[index] up to glyphOffsets[index + 1];
        // an empty range draws nothing.
        int runStart = glyphOffsets[index];
        int runEnd = glyphOffsets[index + 1];

        if (runStart == runEnd) {
            return;
        }

        int lastX = clipRight - 1;
        int lastY = clipBottom - 1;
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int halfColor = color >> 1 & 0x7f7f7f;
        short advance = glyphAdvances[index];
        byte[] glyphData = this.glyphData;
        // Positions carry 15 fraction bits, so fixX 98304 starts at pixel 3; the cursor wraps to
        // startX after advance pixels.
        int startX = fixX >> 15;
        int rowEnd = startX + advance;
        int x = startX;
        int y = fixY >> 15;

        while (runStart < runEnd) {
            // High nibble is the run length, with 0 meaning 16; low nibble is coverage 0-15. For
            // example 0x3F paints 3 fully covered pixels.
            int packed = glyphData[runStart++] & 255;
            int run = packed >> 4;
            if (run == 0) {
                run = 16;
            }

            int alpha = packed & 15;
            // shade 32768 is full strength; otherwise coverage shrinks, so alpha 15 at shade 16384
            // becomes 7.
            if (alpha != 0 && shade != 32768) {
                alpha = alpha * shade >> 15;
            }

            // Transparent runs only move the cursor, wrapping as many rows as the run spans.
            if (alpha == 0) {
                x += run;
                while (x >= rowEnd) {
                    x -= advance;
                    y++;
                }
                continue;
            }

            while (run-- != 0) {
                if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) {
                    int idx = y * rowWidth + x;
                    switch (alpha) {
                        case 7:
                        case 8:
                            pixels[idx] = (pixels[idx] >> 1 & 0x7f7f7f) + halfColor;
                            break;
                        case 15:
                            pixels[idx] = color;
                            break;
                        default: {
                            int pixel = pixels[idx];
                            int pr = pixel >> 16 & 255;
                            int pg = pixel >> 8 & 255;
                            int pb = pixel & 255;
                            pixels[idx] = pr + ((red - pr) * alpha >> 4)<<16 | pg + ((green - pg) * alpha >> 4)<<8 | pb + ((blue - pb) * alpha >> 4);
                            break;
                        }
                    }

                    // At full shade the pixel one down and one right is darkened as a drop shadow,
                    // halved under strong coverage and cut by a quarter under weak coverage; lastX
                    // and lastY keep it inside the clip.
                    if (shade == 32768 && x < lastX && y < lastY) {
                        int next = idx + rowWidth + 1;
                        int nextPixel = pixels[next];
                        if (alpha > 7) {
                            pixels[next] = nextPixel >> 1 & 0x7f7f7f;
                        } else {
                            pixels[next] = (nextPixel & 0xffffff) - (nextPixel >> 2 & 0x3f3f3f);
                        }
                    }
                }

                if (++x == rowEnd) {
                    y++;
                    x = startX;
                }
            }
        }

    }

	public final int getBaseline()
		{
		return baseline;
		}

	public final boolean load(Display display, String name) {
		try {
			StringBuffer buffer = new StringBuffer("/");
  			buffer.append(name);

  			stream = display.openResource(buffer.toString());

  			if(stream == null)
  				return false;

  			spaceWidth = readValue();
  			tabWidth = spaceWidth << 3;
  			baseline = readValue();
  			glyphHeight = readValue();
  			rangeStart = readValue();
  			rangeEnd = readValue();

  			int count = rangeEnd - rangeStart + 1;
  			int total = 0;
  			glyphOffsets = allocInts(count + 1);
  			glyphAdvances = allocShorts(count);

  			// Each entry is a byte count, followed by an advance only when nonzero;
  			// glyphOffsets[i] gets the total before glyph i is added, so glyphOffsets[count]
  			// closes the last range.
  			for(int i = 0, width; i < count; glyphOffsets[i++] = total, total += width)
  				if((width = readValue()) != 0)
  					glyphAdvances[i] = (short)readValue();

  			glyphOffsets[count] = total;

  			int dataLength = readValue();
  			int filled = 0;
  			glyphData = allocBytes(dataLength);

  			int bytesRead;
  			do {
  				// read may return fewer bytes than asked, so reading repeats until none remain;
  				// end of stream fails the load.
  				bytesRead = stream.read(glyphData, filled, dataLength);
  				if(bytesRead == -1)
  					throw new IOException("eof");
  				filled += bytesRead;
  			} while((dataLength -= bytesRead) != 0);

  			stream.close();
  			stream = null;

  			return true;
  		} catch(IOException e) {
  			try {
  				if(stream != null)
  					stream.close();
  			} catch(IOException ignored) {
  			}
  			stream = null;
  		}

  		return false;
  	}


	private final int readByte() throws IOException {
		int value = stream.read();
		if (value == -1) {
			throw new IOException("eof");
		}
		return value;
	}

	// variable-length value, 7 bits per byte, high bit set on all but the last
	private final int readValue() throws IOException {
		// Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133; a first byte below 128 is the value
		// itself.
		int value = readByte();
		if (value >= 128) {
			value &= 127;
			int next;
			do {
				next = readByte();
				value = value << 7 | next & 127;
			} while (next >= 128);
		}
		return value;
	}

	public final int stringWidth(String s) {
  		int width = 0;

  		for(int i = 0; i < s.length(); i++)
  			if(s.charAt(i) == '\t')
  				width += nextTabStop(width);
  			else
  				width += charWidth(s.charAt(i));

  		return width;
  	}

  	public final int nextTabStop(int x) {
  		// Gaps under 4 pixels move a full stop further: with tabWidth 32, x 30 gives 2, so 34 is
  		// returned. tabWidth must be nonzero.
  		int gap = tabWidth - x % tabWidth;
  		if (gap < 4)
  			gap += tabWidth;
  		return gap;
  	}

}
