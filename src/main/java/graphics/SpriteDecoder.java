/*
 * Unpacks packed sprite bytes into pixels whose top three bits hold a blend code and low 24 bits
 * hold RGB, and draws such pixels scaled into an int buffer whose top byte acts as depth.
 * drawScaledPixels and drawShadowScaled read the pixel array held in palette, with rows width
 * pixels long, and both treat code-0 pixels as skip counts. Every pixel they write takes alpha as
 * its top byte, which later draws compare against.
 */
package graphics;

public class SpriteDecoder extends FixedMath {
    byte[] packedData;
    boolean transparent;
    public int[] palette;
    byte format;
    boolean recentlyUsed;
    short width;
    short height;
    short pivotX;
    short pivotY;

    public static int[] decodeBuffer;

    final int drawScaledPixels(int[] pixels, int rowWidth, int ignored, int startX, int startY, int endX, int endY, int offsetX, int offsetY, int scale, int alpha, int shade) {
        int count = 0;

        if (scale == 0) return 1;

        short s = width;
        int[] src = palette;
        int rawScale = scale;

        // Other scales become the source step per destination pixel, 2^30 / scale, so scale 65536
        // steps 16384, half a source pixel.
        if (scale != 32768) {
            scale = 1073741824 / scale;
        }

        int xPos = mulFixed((startX << 15) - offsetX, scale);
        int yPos = mulFixed((startY << 15) - offsetY, scale);

        int rowBase = startY * rowWidth;
        int alphaBits = alpha << 24;

        for (; startY < endY; startY++) {
            // srcIndex is a source pixel index with 15 fraction bits.
            int srcIndex = ((yPos >> 15) * s << 15) + xPos;
            yPos += scale;

            for (int x = startX; x < endX; x++) {
                int srcPixel = src[srcIndex >> 15];
                srcIndex += scale;

                int code = srcPixel >>> 29;

                if (code != 0) {
                    int destIndex = rowBase + x;
                    int destPixel = pixels[destIndex];

                    // When alpha exceeds the destination's top byte the pixel is hidden: counted
                    // in the return value, left untouched.
                    if (alpha > (destPixel >>> 24)) {
                        count++;
                        continue;
                    }

                    // Lower shade weakens the blend, and a code that drops to 0 writes nothing.
                    if (shade != 32768) {
                        code = code * shade >> 15;
                    }

                    switch (code) {
                        case 1: // 1/8 src + 7/8 dest
                            pixels[destIndex] = alphaBits | ((srcPixel >> 3) & 0x1f1f1f) + ((destPixel & 0xffffff) - ((destPixel >> 3) & 0x1f1f1f));
                            break;
                        case 2: // 1/4 src + 3/4 dest
                            pixels[destIndex] = alphaBits | ((srcPixel >> 2) & 0x3f3f3f) + ((destPixel >> 1) & 0x7f7f7f) + ((destPixel >> 2) & 0x3f3f3f);
                            break;
                        case 3: // 3/8 src + 5/8 dest
                            pixels[destIndex] = alphaBits | ((srcPixel >> 2) & 0x3f3f3f) + ((srcPixel >> 3) & 0x1f1f1f) + ((destPixel >> 1) & 0x7f7f7f) + ((destPixel >> 3) & 0x1f1f1f);
                            break;
                        case 4: // 1/2 src + 1/2 dest
                            pixels[destIndex] = alphaBits | ((srcPixel >> 1) & 0x7f7f7f) + ((destPixel >> 1) & 0x7f7f7f);
                            break;
                        case 5: // 5/8 src + 3/8 dest
                            pixels[destIndex] = alphaBits | ((srcPixel >> 1) & 0x7f7f7f) + ((srcPixel >> 3) & 0x1f1f1f) + ((destPixel >> 2) & 0x3f3f3f) + ((destPixel >> 3) & 0x1f1f1f);
                            break;
                        case 6: // 3/4 src + 1/4 dest
                            pixels[destIndex] = alphaBits | ((srcPixel >> 1) & 0x7f7f7f) + ((srcPixel >> 2) & 0x3f3f3f) + ((destPixel >> 2) & 0x3f3f3f);
                            break;
                        case 7: // src only
                            pixels[destIndex] = alphaBits | (srcPixel & 0xffffff);
                            break;
                    }
                } else {
                    // A code-0 pixel holds a count of pixels to skip, scaled by the raw scale; the
                    // loop's own increment adds one more.
                    int skip = srcPixel * rawScale >> 15;
                    x += skip;
                    srcIndex += scale * skip;
                }
            }

            rowBase += rowWidth;
        }

        return count;
    }

  	public final void drawShadowScaled(int[] pixels, int rowWidth, int ignored, int startX,
  		int startY, int endX, int endY, int offsetX, int offsetY, int scale, int alpha, int shade) {
  		if(scale == 0)
  			return;
  	
  		short s = width;
  		int[] src = palette;
  		int rawScale = scale;
  	
  		if(scale != 32768)
  			scale = 1073741824/scale;
  	
  		int u;
  		// Rows advance twice as fast through the source, so the shadow is half the sprite's
  		// height.
  		int v = mulFixed((startY << 15) - offsetY, scale << 1);
  	
  		// x grows by one per row, moving the source start one destination pixel left each row and
  		// slanting the shadow.
  		int x = startY - (offsetY >> 15);
  		int rowBase = startY*rowWidth;
  		int alphaBits = alpha << 24;
  	
  		for(; startY < endY; startY++) {
  			int srcRow = (v >> 15)*s;
  	
  			v += scale << 1;
  			u = mulFixed((startX - x << 15) - offsetX, scale);
  	
  			for(int i = startX; i < endX; i++) {
  				int ui = u >> 15;
  				u += scale;
  	
  				// Columns left of the sprite are skipped; the row ends once it passes the sprite's
  				// right edge.
  				if(ui >= 0) {
  					if(ui >= s)
  						break;
  	
  					int srcPixel = src[srcRow + ui];
  					int code = srcPixel >> 29 & 7;
  	
  					if(code != 0) {
  						int destPixel = pixels[rowBase + i];
  						int diff = (destPixel >>> 24) - alpha;
  						// Only pixels whose depth is 0 to 10 above alpha darken: to 3/4 for codes
  						// up to 2, 1/2 up to 4, 1/4 beyond.
  						if(diff >= 0 && diff <= 10) {
  	
  							if(shade != 32768)
  								code = code*shade >> 15;
  	
  							if(code <= 2)
  								pixels[rowBase + i] = alphaBits | ((destPixel >> 1) & 0x7f7f7f) + ((destPixel >> 2) & 0x3f3f3f);
    		  				else if(code <= 4)
  								pixels[rowBase + i] = alphaBits | ((destPixel >> 1) & 0x7f7f7f);
    				  		else
  								pixels[rowBase + i] = alphaBits | ((destPixel >> 2) & 0x3f3f3f);
  						}
  					} else {
  						int skip = srcPixel*rawScale >> 15;
  						i += skip;
  						u += scale*skip;
  					}
  				}
  			}
  	
  			rowBase += rowWidth;
  			++x;
  		}
  	}


	final void decodePalette(int[] pixels)
  	{
  	byte[] bs = packedData;
  	int writePos = 0;
  	int readPos = 0;
  	int[] table = decodeBuffer;
  	int ringPos = 0;
  	// Pixels default to code 7; tokens 128 to 133 set codes 1 to 6 for the next pixel only.
  	int pendingAlpha = 0xff000000;
  	int k;
  	int token;

  	if(table == null) {
  		// The last 106 new colors form a ring, zeroed on each call, so a reference before it fills
  		// gives RGB 0; tokens 150-255 index exactly those 106 entries.
  		decodeBuffer = table = new int[106];
  	} else
		for(k = 0; k < 106; k++)
			table[k] = 0;

  	// tokens >= 150 reuse a recent color, < 128 start a new 15-bit color,
  	// >= 134 skip pixels, the rest set the blend code of the next pixel
  	for(int length = bs.length; readPos < length;)
  		if((token = bs[readPos++] & 255) >= 150) {
  			pixels[writePos++] = pendingAlpha | table[token - 150];
  			pendingAlpha = 0xff000000;
  		} else if(token < 128) {
  			token = token << 8 | bs[readPos++] & 255;
  			// 5:5:5 color widens to 8 bits per channel with the low three bits zero, so 0x7FFF
  			// gives 0xF8F8F8.
  			k = (token & 31744) << 9 | (token & 992) << 6 | (token & 31) << 3;
  			pixels[writePos++] = pendingAlpha | k;
  			pendingAlpha = 0xff000000;
  			table[ringPos++] = k;
  			if(ringPos == 106)
  				ringPos = 0;
  		} else if(token >= 134) {
  			// Tokens 135 to 149 skip 1 to 15 pixels; 134 reads a byte whose low three bits, unless
  			// 7, become the next code and whose upper five bits plus 16 give a skip of 16 to 47.
  			if((token -= 134) == 0) {
  				int extra = bs[readPos++] & 255;
  				if((extra & 7) != 7)
  					pendingAlpha = extra << 29;
  				token = (extra >> 3) + 16;
  			}

  			// Skipped pixels keep whatever the array already held.
  			writePos += token;
  		} else
  			pendingAlpha = (token - 127) << 29;

  	}
}
