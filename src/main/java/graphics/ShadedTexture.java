/*
 * Builds a 256x256 byte shading map from edge runs and smooths it, then uses it to sample
 * interpolated values and to shade a scaled, paletted fill. buildLookup must run before
 * renderChildren or sampleColor, since both read pixelData and fallbackColor. renderChildren takes
 * each pixel from a 64x64 palette page of the cell's owner and brightens or darkens it through
 * shadeColor by the map's slope toward the diagonal neighbor.
 */
package graphics;

public class ShadedTexture extends Rasterizer {
    int[] primary;
    int[] secondary;
    int fallbackColor;
    public byte[] pixelData;

    private final void smoothPass(byte[] first, byte[] second, int shift)
    {
    // Two transposed passes restore the original orientation, blurred along both axes, with the
    // result back in first.
    smoothLine(second, first, 256, 256, shift);
    smoothLine(first, second, 256, 256, shift);
    }

    // 1-2-1 blur along each source row, written transposed into dst
    private final void smoothLine(byte[] dst, byte[] src, int stride, int count, int shift)
    {
    // Source row line, position p, lands at dst[line + p * count]. Ends weight themselves 3:1, so
    // prev 8 and cur 16 give (24 + 16) >> 2 = 10.
    for(int line = 0, srcBase = 0; line < count; line++, srcBase += stride)
		{
		int out = line;
    	int prev = src[srcBase] & 0xff;
    	int cur = src[srcBase + 1] & 0xff;

    	dst[out] = (byte)(prev + (prev << 1) + cur >> 2);
    	int outIdx = out + count;

		for(int k = srcBase + 1, end = k + stride - 2; k < end; k++)
    		{
    		int next = src[k + 1] & 0xff;
    		dst[outIdx] = (byte)(prev + (cur << 1) + next >> 2);
    		prev = cur;
    		cur = next;
    		outIdx += count;
    		}

    	int last = src[srcBase + stride - 1] & 0xff;
    	dst[outIdx] = (byte)(prev + (last + (last << 1)) >> 2);
    	}
    }

  	final void renderChildren(int[] pixels, int stride, int ignored, int startX, int startY, int endX, int endY) {
  		int scale = this.scale;
  		// With scale 32768 as 1.0, step is 32768: each map cell (xStep >> 16) spans two screen
  		// pixels and consecutive pixels step two palette columns.
  		int step = 1073741824 / scale;

  		int dstIndex = startY * stride + startX;
  		int rowSkip = stride - (endX - startX);

  		int originX = left;
  		int originY = top;

  		byte[] bs = pixelData;

  		lastRow = -1;
  		int[] palette = null;

  		for(int row = startY; row < endY; row++) {
  			int yStep = step * (row - originY);
  			int rowBase = (yStep >> 16) << 8;
  			int rowFrac = ((yStep >> 14) & 0x3f) << 6;
  			int xStep = step * (startX - originX);

  			for(int col = startX; col < endX; col++) {
  				int idx = xStep >> 11;
  				// The palette is fetched again only when the row band or the span changes.
  				// lastRow at -1 makes the first pixel fetch for rows at or past the origin.
  				if(
  					lastRow != (yStep >> 15) ||
  					spanStart > idx || idx >= spanEnd
  				) {
  					int ownerIndex = locate(xStep, yStep);
  					int owner = owners[ownerIndex];
   					palette = source.getPage(owner).palette;
  				}

  				int pixel = palette[rowFrac + ((xStep >> 14) & 0x3f)];

  				int offset = rowBase + (xStep >> 16);

  				// 65279 is 65536 - 257, keeping offset + 257, the cell one row down and one column
  				// right, inside the map.
  				if(offset < 65279) {
  					int shadeDelta = (bs[offset] & 0xff) - (bs[offset + 257] & 0xff);
  					if(shadeDelta != 0) {
  						pixel = shadeColor(pixel, shadeDelta << 11);
  					}
  				}

  				pixels[dstIndex++] = pixel;
  				xStep += step;
  			}

  			dstIndex += rowSkip;
  		}

  	}

	public final int sampleColor(int x, int y)
		{
		int cellX = x >> 16;
		int cellY = y >> 16;

		// Coordinates carry 16 fraction bits; cells from 255 up lack a right or lower neighbor, so
		// they and negatives return fallbackColor.
		if(cellX < 0 || cellX >= 255 ||
			cellY < 0 || cellY >= 255)
			return fallbackColor;

		int idx = cellY << 8 | cellX;
		byte[] bs = this.pixelData;
		byte c00 = bs[idx];
		byte c10 = bs[idx + 1];
		idx += 256;
		byte c01 = bs[idx];
		byte c11 = bs[idx + 1];

		int top;

		// Results are scaled by 4096 using the top 12 fraction bits: c00 10, c10 20 and x fraction
		// 0x8000 give 40960 + 10 * 2048 = 61440, which is 15 << 12.
		if(c00 == c10) {
			top = (c00 & 255) << 12;

			if(c10 == c01 && c10 == c11)
				return top;

		} else {
			top = 255 & c00;
			top = (top << 12) + (((255 & c10) - top) * (x >> 4 & 4095));
		}

		int bottom;

		if(c01 == c11) {
			bottom = (255 & c01) << 12;
		} else {
			bottom = 255 & c01;
			bottom = (bottom << 12) + (((255 & c11) - bottom) * (x >> 4 & 4095));
		}

		if(top != bottom)
			top = top + ((bottom - top) * (y >> 4 & 4095) >> 12);

		return top;
		}
	
	public final int paletteColor(int x, int y) {
		int idx = sampleAt(x, y);
		return owners[idx];
	}

	public final void setEntry(int index, int value, int second)
		{
		primary[index] = value;
		secondary[index] = second;
		}

	public final void buildLookup() {
		byte[] lookup = pixelData;
		if(lookup == null)
  			lookup = allocBytes(65536);
  
  		// Each of the 256 rows starts from values[0]; rowStart[row << 1] ends that row's edge
  		// list, edge bits 5-12 give the column where the value switches, bits 13-18 index values.
  		byte first = (byte)values[0];
  		int dstIdx = 0;
  		int runStart = rowStart[0];
  		int[] edgeList = edges;
  
  		for(int row = 1; row <= 256; row++) {
  			int runEnd = rowStart[row << 1];
  			int fill = 0;
  			byte current = first;
  
  			while(runStart < runEnd) {
  				int edge = edgeList[runStart];
  				int span = (edge & 8191) >> 5;
  				for(; fill < span; fill++)
  					lookup[dstIdx++] = current;
  
  				current = (byte)values[edge >> 13 & 63];
  				runStart++;
  			}
  
  			while(fill++ < 256)
  				lookup[dstIdx++] = current;
  		}
  
  		byte[] scratch = allocBytes(65536);
  		smoothPass(lookup, scratch, 2);
  		smoothPass(lookup, scratch, 2);
  		accountBytes(scratch);
  
  		pixelData = lookup;
  		// Uses the same 4096 scale as sampleColor's result.
  		fallbackColor = (lookup[0] & 255) << 12;
  	}

	final void allocate(int n)
		{
		super.allocate(n);

		primary = new int[n];
		secondary = new int[n];

		}
	
	/**
	 * amount is 15-bit fixed point clamped to -1/2..+1/4: a channel of 200 becomes 250 at 8192 and
	 * 100 at -16384.
	 */
	final int shadeColor(int color, int amount) {
		if(amount < -16384)
  			amount = -16384;
  		else if(amount > 8192)
  			amount = 8192;
  
  		int red = color >> 16 & 255;
  		int r = red + (red * amount >> 15);
  		if(r < 0)
  			r = 0;
  		else if(r > 255)
  			r = 255;
  
  		int green = color >> 8 & 255;
  		int g = green + (green * amount >> 15);
  		if(g < 0)
  			g = 0;
  		else if(g > 255)
  			g = 255;
  
  		int blue = color & 255;
  		int b = blue + (blue * amount >> 15);
  		if(b < 0)
  			b = 0;
  		else if(b > 255)
  			b = 255;
  
  		return r << 16 | g << 8 | b;
  	}

}
