/*
 * Builds a per-row list of edge crossings for a vector shape, then either draws it with
 * anti-aliased coverage or answers point queries about which value index covers a position. Edges
 * live in one int array grouped by row, with a single free gap that insertEdge slides to the row
 * being edited. The expected order is reset, then shiftRange for each outline segment, then
 * flushCount to close the gap and reset the row cursors, and only then renderChildren, sampleAt or
 * locate. Coordinates carry 15 fractional bits per row and per unscaled pixel, and stored edge x
 * values keep 4 of those bits.
 */
package graphics;

public class Rasterizer extends Sprite {

    // Result of the last locate() call and the column span it holds for.
    int cachedValue;
    int spanStart;
    int spanEnd;
    int lastRow;

    // Color table; index 0 is the background.
    public int[] values;

    /**
     * Number of used entries in values; allocate starts it at 1 so index 0 stays the background.
     */
    public int count;

    // Packed edge entries, grouped by row.
    int[] edges;

    // The size of the edge buffer.
    int edgeCapacity;

    // Row whose start holds the free gap in the edge buffer.
    int gapRow;

    // Size of the free gap.
    int gapSize;


    int scaledHeight;

    public int generation;

    PagedReader source;

    int[] owners;

    // Scaled width.
    int scaledWidth;

    // Row pointers into the edge buffer. [height + 1]
    int[] rowStart;

    // [y] per-row scan cursor: next unconsumed edge candidate.
    int[] rowCursor;

    /**
     * Linear search over the used entries, appending the value when it is absent. Values must have
     * room for one more entry, because no growth happens here.
     */
    public final int findOrAdd(int value)
    {
        int i;
        for(i = 0; i < this.count; ++i) {
            if(this.values[i] == value) {
                return i;
            }
        }

        ++this.count;
        this.values[i] = value;
        return i;
    }

    /**
     * Packs an edge as x in bits 0 to 12, the value index in bits 13 to 18 and the signed x delta
     * from bit 19 up. The edge is inserted into row y1 in order of x; on equal x with forward set,
     * it is placed before the first edge with a larger delta.
     */
    private final void insertEdge(int x1, int y1, int x2, int y2, int value, boolean forward) {
        // Clamp to the 13-bit x field and the signed delta field.
        if (x1 > 8191) {
            x1 = 8191;
        }

        int delta = x2 - x1;
        if (delta < -8191) {
            delta = -8191;
        } else if (delta > 8191) {
            delta = 8191;
        }

        int[] rowStart = this.rowStart;
        int from = rowStart[y1];
        int to = rowStart[y1 + 1];

        // The free gap is the gapSize entries just before rowStart[gapRow], so for that row
        // they are not live edges.
        if (y1 + 1 == this.gapRow) {
            to -= this.gapSize;
        }

        int[] edges = this.edges;
        int leadCount = 0;

        while (from < to) {
            int packed = this.edges[from];
            int targetX = packed & 8191;
            if (x1 < targetX || (x1 == targetX && forward && delta < (packed >> 19))) {
                break;
            }
            from++;
        }

        // If the free gap is empty, allocate more memory.
        int gapSize = this.gapSize;
        // When the gap is full, the array grows by 2048 ints and the new space is opened at the
        // end of row y1. Every later row start then moves up by the same amount.
        if (gapSize == 0) {
            gapSize = 2048;
            this.edgeCapacity += gapSize;
            this.edges = allocInts(this.edgeCapacity);
            // Shift the buffer cut at the insertion point to open the slot between.
            System.arraycopy(edges, 0, this.edges, 0, to);
            System.arraycopy(edges, to, this.edges, to + gapSize, this.edgeCapacity - to - gapSize);
            accountInts(edges);
            edges = this.edges;
            for (int j = y1 + 1; j <= this.height; j++) {
                rowStart[j] += gapSize;
            }
        } else if (y1 + 1 < this.gapRow) {

            System.arraycopy(edges, to, edges, to + gapSize, rowStart[this.gapRow] - (gapSize + (to)));

            for (int i = y1 + 1; i < this.gapRow; i++) {
                rowStart[i] += gapSize;
            }
        } else if (this.gapRow < y1 + 1) {
            int from1 = rowStart[this.gapRow];

            int delX = from1 - gapSize;

            System.arraycopy(edges, from1, edges, delX, rowStart[y1 + 1] - from1);

            for (int i = this.gapRow; i < y1 + 1; i++) {
                rowStart[i] -= gapSize;
            }

            if (y1 >= this.gapRow) {
                from -= gapSize;
                to -= gapSize;
            }
        }

        // The gap now sits directly after row y1, so the next insert into this row or a
        // neighbouring one moves little data.
        this.gapRow = y1 + 1;

        if (leadCount != 0) {
            this.gapSize = gapSize + 1;
            // Close the slot at the insertion point.
            System.arraycopy(edges, from + 1, edges, from, to - from - 1);
        } else {
            this.gapSize = gapSize - 1;
            // Open a slot at the insertion point.
            System.arraycopy(edges, from , edges, from + 1, to - from);
        }

        // One gap slot has been used, and the row has been opened at the sorted position.
        edges[from] = value << 13 | x1 | delta << 19;
    }

    /**
     * Draws rows y0 up to y1 and columns x0 up to x1 into out. inv maps each output pixel to
     * source units, so at scale 32768 one pixel is 32768 units. Each row walks its edges in order:
     * pixels before an edge get the current color, pixels inside the edge's x span blend the old
     * and new colors by estimated coverage, and a color of 0 leaves the existing output pixel
     * showing through.
     */
    void renderChildren(int[] out, int stride, int ignored, int x0, int y0, int x1, int y1) {
        int sc = this.scale;
        int inv=sc == 32768 ? 32768 : (1 << 30) / sc;
        int dst = y0 * stride + x0;
        int skip= stride - (x1 - x0);

        int ox = this.left;
        int oy = this.top;
        int fx = (x0 - ox) * inv;
        int fy = (y0 - oy) * inv;
        int[] data = this.edges;

        for (int row = y0; row < y1; row++){
            int sx = fx;

            int rowIdx = fy >> 15;
            int k = this.rowStart[rowIdx];
            int kEnd = this.rowStart[rowIdx + 1];

            int cur = this.values[0];
            int px = x0;

            for (; k < kEnd && px < x1; k++) {
                int e = data[k];
                // Edge x and delta are shifted by 11 bits into the same 15-bit fixed point units
                // as sx.
                int spanA = (e & 8191) << 11;
                int spanDelta = (e >> 19) << 11;
                int spanB = spanA + spanDelta;

                if (spanB < spanA) {
                    int tmp = spanA;
                    spanA = spanB;
                    spanB = tmp;
                    spanDelta = -spanDelta;
                }

                int boundary = spanA & ~0x7fff;
                for (; sx < boundary && px < x1; sx += inv, px++) {
                    if (cur != 0) {
                        out[dst] = cur;
                    }
                    dst++;
                }

                int nextValue = this.values[(e >> 13) & 63];
                int mid = boundary + 32768;

                for (; sx < spanB && px < x1; sx += inv, px++) {
                    int alpha;

                    // Four coverage cases: a span inside one pixel uses the average of its start
                    // fraction and half its width; the first partial pixel and the last pixel use
                    // triangle areas (t squared over the width, halved); the pixels in between use
                    // a linear ramp from divFixed.
                    if (spanB <= mid) {
                        alpha = (spanA & 32767) + (spanDelta >> 1);
                    } else if (sx < mid) {
                        int t = mid - spanA;
                        alpha = 32768 - (t * t / spanDelta >> 1);
                    } else if (sx < (spanB & ~0x7fff)) {
                        alpha = 32768
                              - divFixed((sx & ~0x7fff) + 16384 - spanA, spanDelta);
                    } else {
                        int t = spanB & 0x7fff;
                        alpha = (t * t / spanDelta) >> 1;
                    }

                    int colorA = (nextValue == 0) ? out[dst] : nextValue;
                    int colorB = (cur == 0) ? out[dst] : cur;

                    out[dst] = lerpColor(colorA, colorB, alpha);
                    dst++;
                }

                cur = nextValue;
            }

            // After the last edge, a transparent color skips the rest of the row and any other
            // color fills it.
            if (cur == 0) {
                int rest = x1 - px;
                if (rest > 0) {
                    dst += rest;
                }
            } else {
                while (px < x1) {
                    if (cur != 0) {
                        out[dst] = cur;
                    }
                    dst++;
                    px++;
                }
            }

            fy += inv;
            dst += skip;
        }
    }
    /**
     * Closes the free gap by moving all rows after it down, so the live edges become contiguous,
     * and resets each row's scan cursor to its first edge. Returns the number of live edges, which
     * is the capacity minus the gap. It also bumps layoutHash.
     */
    public final int flushCount()
    {
        this.layoutHash++;
        int j = this.rowStart[this.gapRow];
        int gapSize = this.gapSize;
        if (gapSize != 0 && this.gapRow <= this.height) {
            System.arraycopy(this.edges, j, this.edges, j - gapSize, this.edgeCapacity - j);

            for (int row = this.gapRow; row <= this.height; row++) {
                this.rowStart[row] -= gapSize;
            }
        }

        for (int i = 0; i < this.height; i++) {
            this.rowCursor[i] = this.rowStart[i];
        }
        return this.edgeCapacity - gapSize;
    }

    /**
     * Answers from the last span found for the same row when the column is still inside it;
     * otherwise it calls locate. Points outside the scaled size return 0.
     */
    public final int sampleAt(int x, int y) {
        if (x >= 0 && x < this.scaledWidth && y >= 0 && y < this.scaledHeight) {
            int col = x >> 11;
            int row = y >> 15;
            if (row == this.lastRow && col >= this.spanStart && col < this.spanEnd)
                return this.cachedValue;
            return this.locate(x, y);
        } else {
            return 0;
        }
    }

    /**
     * Returns the value index covering a point, not a color. The search starts at the row's
     * cursor, which makes it fast when queries move steadily along a row. First it steps back
     * until it finds an edge lying wholly left of the column, or the row start, where the value is
     * 0. Then it steps forward over every edge whose x at this point's y fraction is left of x;
     * that x is ex plus dx times the y fraction, shifted down by 4. The span where the result
     * holds is recorded for sampleAt.
     */
    public final int locate(int x, int y)
    {
        int col = x >> 11;
        int row= y >> 15;
        this.lastRow = row;
        this.spanStart = 0;

        int rowEnd = this.rowStart[row + 1];
        int[] data = this.edges;

        int k = this.rowCursor[row];
        if (k < rowEnd)
        {
            int e, ex, dx, ey, value;

            // look for an edge row containing a boundary in the cell
            for (;;) {
                e = data[k];
                ex = e & 8191;
                dx = e >> 19;
                ey = ex + dx;
                if (col >= ex && col > ey) {
                    this.spanStart = dx < 0 ? ex : ey;
                    value = (e >> 13) & 63;
                    if (++k == rowEnd) {
                        this.spanEnd = Integer.MAX_VALUE;
                        cachedValue = value;
                        return value;
                    }
                    break;
                }
                if (k == this.rowStart[row])
                {
                    value = 0;
                    break;
                }
                k--;
                this.rowCursor[row] = k;
            }

            for (; k < rowEnd; k++) {
                e = data[k];
                ex = e & 8191;
                dx = e >> 19;
                ey = ex + dx;
                if (col < ex && col <= ey)
                    break;
                if ((col < ex || col < ey)
                    && x < (ex << 11) + ((dx * (y & 32767)) >> 4))
                    break;

                // current cell passes boundary

                this.rowCursor[row] = k;
                this.spanStart = (dx < 0 ? ex : ey);
                value = (e >> 13) & 63;
            }

            cachedValue = value;
            this.spanEnd = dx < 0 ? ey : ex;
            return value;
        }

        this.spanEnd = Integer.MAX_VALUE;
        cachedValue = 0;
        return 0;
    }

    /**
     * Sets up the value table and size, and reuses the edge buffer: its capacity is taken from the
     * argument only on the first call. Row tables are reallocated only when they are too short,
     * then cleared. The whole edge buffer then becomes the gap ahead of row 'height', so every row
     * starts out empty.
     */
    final void reset(int width, int height, int edgeCapacity, int valueCapacity) {
        this.allocate(valueCapacity);
        this.setSize(width, height);
        // Reuse the existing edge buffer; only the row table is cleared.
        int m = height + 1;
        if(this.rowStart==null) {
            this.rowStart = allocInts(m);
            this.rowCursor = allocInts(m);
            this.edgeCapacity=edgeCapacity;
            this.edges = allocInts(this.edgeCapacity);
        } else {
            // A taller size than before needs longer row tables.
            if (this.rowStart.length < m) {
                accountInts(this.rowStart);
                accountInts(this.rowCursor);
                this.rowStart = allocInts(m);
                this.rowCursor = allocInts(m);
            }
            for (; m-- != 0; ) {
                this.rowStart[m] = 0;
            }
        }
        this.gapRow = height;
        this.rowStart[height] = this.edgeCapacity;
        this.gapSize = this.edgeCapacity;
    }

    /**
     * Splits a segment into one edge per row it crosses. Segments that start and end in the same
     * row add nothing. For a segment going down, the 'edge' argument is stored as the value; for
     * one going up, the endpoints are swapped so rows ascend, and 'value' is stored. The x advance
     * per row has 15 fractional bits. For example, columns 10 to 14 over 2 rows give a step of 2,
     * so the edges run from 10 to 12 and then from 12 to 14. Only the first row passes forward as
     * true.
     */
    public final void shiftRange(int x1Fixed, int y1Fixed, int x2Fixed, int y2Fixed, int edge, int value)
    {
        int rowA = y1Fixed >> 15;
        int rowB = y2Fixed >> 15;
        int rowSpan = rowB - rowA;

        if (rowSpan == 0) {
            return;
        }

        if (rowSpan > 0) {
            int t = edge;
            edge = value;
            value = t;
        } else {
            int tmp = x1Fixed;
            x1Fixed = x2Fixed;
            x2Fixed = tmp;

            int tmpRow = rowA;
            rowA = rowB;
            rowB = tmpRow;

            rowSpan = -rowSpan;
        }

        int col = x1Fixed >> 11;
        int endCol = x2Fixed >> 11;
        int span = endCol - col;

        int step = span << 15;

        if (rowSpan > 1) {
            step /= rowSpan;
        }

        int currentCol = col << 15;

        for (int row = rowA; row < rowB; row++) {
            int nextCol = currentCol + step;
            insertEdge(
                  currentCol >> 15, row,
                  nextCol >> 15,
                  edge, value,
                  row == rowA
            );
            currentCol = nextCol;
        }
    }


    public final void setValue(int index, int value)
    {
        this.values[index] = value;
    }

    /**
     * Replaces both tables and resets count to 1, so earlier values are dropped and index 0 stays
     * reserved.
     */
    void allocate(int capacity)
    {
        this.values = new int[capacity];
        this.owners = new int[capacity];
        this.count = 1;
    }

    /**
     * Keeps a single shared source for all indices; each call replaces it.
     */
    public final void setOwner(int index, PagedReader source, int value)
    {
        this.source = source;
        this.owners[index] = value;
    }

    /**
     * Stores the size with 15 fractional bits, the units that sampleAt checks against.
     */
    public final void setSize(int width, int height)
    {
        super.setSize(width, height);
        this.scaledWidth = width << 15;
        this.scaledHeight = height << 15;
    }
}
