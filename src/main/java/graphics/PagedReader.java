/*
 * Loads sprite pages on demand from a resource split into numbered segment files of 32768 bytes
 * each, and keeps the decoded pages in a cache that can shrink. The constructor reads a directory
 * of page sizes from segment 0 and turns it into absolute offsets. getPage loads a missing page by
 * seeking with fillTo, reading a var-int header and the packed bytes, and decoding them into a
 * pixel array. The stream, the absolute offset and the segment index are shared state that every
 * read must update together. When a pixel array cannot be allocated, evictPages frees pages in
 * clock order before the allocation is retried.
 */
package graphics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class PagedReader extends FixedMath {

    // Absolute read position across all segment files
    int offset;
    /**
     * Reused by openSegment for every path it builds.
     */
    StringBuffer pathBuilder;
    String baseName;
    /**
     * Stream of the current segment; openSegment sets it to null when an open fails.
     */
    InputStream stream;
    // Index of the open segment file
    int segment;
    // Set once pages have been evicted to free memory
    public boolean evicting;
    // Round-robin position for page eviction
    int clock;
    /**
     * Scratch bytes: fillTo discards skipped bytes from index 623 onward, and loadPage assembles
     * page bytes here before decoding.
     */
    byte[] buffer;
    int pageCount;
    /**
     * Absolute start offset of each page; the extra last entry marks where the final page ends.
     */
    int[] pageOffsets;
    /**
     * Decoded pages by index; null means never loaded, evicted or released.
     */
    SpriteDecoder[] pages;
    DataSource owner;

    /**
     * Nulls every second slot from 'from' up to and including 'to', stepping by two, and does not
     * pass page arrays to accountInts.
     */
    public final void clearEntries(int from, int to)
    {
        while (from <= to) {
            this.pages[from] = null;
            from += 2;
        }

    }

    /**
     * Drops one cached page and hands its pixel array to accountInts; an empty slot is left alone.
     */
    public final void releasePage(int index)
    {
        SpriteDecoder page = this.pages[index];
        if (page != null) {
            accountInts(page.palette);
            this.pages[index] = null;
        }
    }

    public final int decodeTile(int pageIndex, int[] pixels, int rowWidth, int ignored, int startX,
                                int startY, int endX, int endY, int offsetX, int offsetY,
                                int scale, int alpha, int shade) {
        SpriteDecoder page = this.getPage(pageIndex);
        // A page that cannot be loaded draws nothing.
        return page == null ? 0 : page.drawScaledPixels(pixels, rowWidth, ignored, startX, startY,
                endX, endY, offsetX, offsetY, scale, alpha, shade);
    }

    /**
     * Second-chance clock sweep that starts at the saved clock position and scans at most two full
     * turns over the page table, so a page marked recently used survives one pass and can be freed
     * on the next. Page 0 is never evicted. Each freed pixel array counts four bytes per int
     * toward the request. Returns true as soon as enough is freed, false if the sweep ends short;
     * both paths save the position for the next sweep.
     */
    public final boolean evictPages(int bytes)
    {
        this.evicting = true;
        int remaining = this.pageCount << 1;
        int pos = this.clock;
        while (remaining != 0) {
            SpriteDecoder page = this.pages[pos];
            if (page != null && pos != 0) {
                if (page.recentlyUsed) {
                    page.recentlyUsed = false;
                } else if (page.palette != null) {
                    bytes -= (page.palette.length << 2);
                    accountInts(page.palette);
                    page.palette = null;
                    this.pages[pos] = null;
                    if (bytes <= 0) {
                        this.clock = pos;
                        return true;
                    }
                }
            }
            if (++pos == this.pageCount) {
                pos = 0;
            }
            --remaining;
        }
        this.clock = pos;
        return false;
    }

    /**
     * Loads a missing page first; an IOException is swallowed, so a failed load or a failed
     * allocation just returns null. A page it returns is marked recently used, which protects it
     * from the next eviction pass.
     */
    public final SpriteDecoder getPage(int index)
    {
        SpriteDecoder spriteDecoder = this.pages[index];
        if (spriteDecoder == null) {
            try {
                this.loadPage(index);
            } catch (IOException e) {
            }

            spriteDecoder = this.pages[index];
        }
        if (spriteDecoder != null) {
            spriteDecoder.recentlyUsed = true;
        }
        return spriteDecoder;
    }

    /**
     * Reads the directory from segment 0: page count, scratch buffer size, then one size per page.
     * The maxPages argument is not read here. A read error, or a missing segment, is thrown as an
     * UncheckedIOException.
     */
    private final void init(String name, int maxPages){
        // The segment path prefix.
        this.baseName = name;

        // A scratch buffer for building segment file paths.
        this.pathBuilder = new StringBuffer();

        // Open segment 0 and read the page count, buffer size,
        // page data sizes, and the first page.

        this.offset = 0;
        // The stream must be open before the var-int reads; offset is zeroed again after the open
        // because openSegment sets it to the segment's base.
        try {
            this.openSegment(0);
            this.offset = 0;
            this.pageCount = this.readVarint();

            this.pages = new SpriteDecoder[this.pageCount];
            this.pageOffsets = new int[this.pageCount + 1];

            int bufferSize = this.readVarint();
            if (bufferSize != 0) {
                this.buffer = new byte[bufferSize];
            }

            for (int i = 1; i <= this.pageCount; i++) {
                this.pageOffsets[i] = this.readVarint();
            }

            // Sizes become absolute offsets: page 0 starts right after the directory, and each
            // later start adds the previous page's size. For example, if the directory ends at
            // offset 7 and the sizes are 10 and 20, the offsets become 7, 17 and 37.
            this.pageOffsets[0] = this.offset;
            for (int i = 1; i <= this.pageCount; i++) {
                this.pageOffsets[i] += this.pageOffsets[i - 1];
            }

            // Page 0 loads eagerly here, and evictPages never frees it.
            this.loadPage(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the path "/", base name, index, ".bin", then replaces the current stream. Segment n
     * starts at absolute offset n * 32768, so offset 40000 falls in segment 1.
     */
    private final void openSegment(int index) throws IOException {
        StringBuffer buf = this.pathBuilder;
        buf.setLength(0);
        buf.append('/');
        buf.append(this.baseName);
        buf.append(index);
        buf.append(".bin");
        String path = buf.toString();

        try {
            if (this.stream != null) {
                this.stream.close();
            }
            this.stream = this.owner.openResource(path);
            if (this.stream == null) {
                throw new FileNotFoundException(path);
            }
        } catch (IOException e) {
            // Clearing the stream on failure keeps a closed or missing stream from being reused
            // later.
            this.stream = null;
            throw e;
        }

        this.offset = index << 15;
        this.segment = index;
    }

    /**
     * Loads the pages from 'from' to 'to' inclusive and stops with false as soon as the clock
     * position moves. That happens only when a load had to evict pages, which means the range does
     * not fit in memory.
     */
    public final boolean preload(int from, int to) {
        int startClock = this.clock;
        for (int i = from; i <= to; i++) {
            this.getPage(i);
            if (startClock != this.clock) {
                return false;
            }
        }
        return true;
    }

    private final void loadPage(int index) throws IOException {
        // Read the page directory entry to see what attributes the page decoder has, and then read the
        // packed page bytes.

        this.fillTo(this.pageOffsets[index]);

        SpriteDecoder decoder = new SpriteDecoder();
        decoder.format = (byte) this.readVarint();
        int width = this.readVarint();
        decoder.width = (short) width;
        int height = this.readVarint();
        decoder.height = (short) height;
        decoder.pivotX = (short) this.readVarint();
        decoder.pivotY = (short) this.readVarint();

        // Header bytes have been read at this point, so the page bytes left to read run from here
        // to the next page's start.
        int start = this.offset;
        // Bytes still to read from the stream
        int length = this.pageOffsets[index + 1] - start;
        // Bytes handed to the image decoder
        int dataLength = length;
        int dst = 0;

        // Pages other than page 0 are read into the buffer from index 623, and dataLength also
        // counts the bytes in front of them, so the decoder sees buffer[0, dataLength).
        if (index != 0) {
            dataLength += 623;
            dst = 623;
        }

        int alphaLength = 0;

        // Format 'j' carries a var-int alpha length. When it is zero, only that one byte came off
        // the page, so both lengths drop by one. Otherwise the alpha runs sit after the image
        // bytes and are excluded from dataLength. For example, with length 1000, a two-byte varint
        // and alphaLength 100 on a later page, length becomes 998 and dataLength becomes 1623 -
        // 102 = 1521; the alpha runs then start at index 1521.
        if (decoder.format == 'j') {
            alphaLength = this.readVarint();
            if (alphaLength == 0) {
                decoder.transparent = true;
                dataLength--;
                length--;
            } else {
                dataLength -= alphaLength + (this.offset - start);
                length -= this.offset - start;
            }
        } else if (decoder.format == 'o') {
            decoder.transparent = true;
            decoder.format = 'r';
        }

        int remaining = length;
        while (remaining > 0){
                int read = this.stream.read(this.buffer, dst, remaining);
                // End of stream means the page crosses into the next segment file; fillTo(offset)
                // opens it and the loop continues.
                if (read == -1) {
                    this.fillTo(this.offset);
                } else {
                    remaining -= read;
                    dst += read;
                    this.offset += read;
                }
        }

        // One int per pixel; on allocation failure the loop evicts width*height*4 bytes and
        // retries. If eviction cannot free enough, the method returns without caching the page.
        int entries = width * height;

        int[] palette;
        do {
            try {
                palette = allocInts(entries);
            } catch (OutOfMemoryError ignored) {
                palette = null;
            }

            if (palette == null) {
                if (!this.evictPages(entries << 2)) {
                    return;
                }

            }
        } while (palette == null);

        decoder.palette = palette;

        switch (decoder.format)
        {
            case 'j':
            {
                // Store the image size in the header, decode the image, then apply
                // run-length coded alpha bits to the top of each pixel.

                this.buffer[163] = (byte) (decoder.height >> 8);
                this.buffer[164] = (byte) decoder.height;

                this.buffer[165] = (byte) (decoder.width >> 8);
                this.buffer[166] = (byte) decoder.width;

                // The buffer is decoded from index 0 with the size bytes just written, filling the
                // pixel array.
                this.owner.decodeImage(this.buffer, 0, dataLength, palette, 0);

                if (alphaLength != 0) {
                    int i = dataLength;
                    int pixel = 0;
                    while (entries != 0) {
                        // Each run byte's top five bits give the run length, where 0 means 32, and
                        // its low three bits become the top three bits of every pixel in that run.
                        int b = this.buffer[i++] & 255;
                        int pixels = b >> 3;
                        if (pixels == 0) {
                            pixels = 32;
                        }
                        int alpha = b << 29;
                        entries -= pixels;
                        if (alpha == 0) {
                            while (pixels-- != 0) {
                                palette[pixel++] = pixels;
                            }
                        } else {
                            while (pixels-- != 0) {
                                palette[pixel] = alpha | (palette[pixel] & 0xffffff);
                                pixel++;
                            }
                        }
                    }
                }
                break;
            }
            case 'r':
            {
                // Hands the decoder a copy of only the bytes read for this page, which end at
                // dataLength.
                decoder.packedData = Arrays.copyOfRange(this.buffer, dataLength - length, dataLength);
                decoder.decodePalette(palette);
            }
        }

        this.pages[index] = decoder;
    }

    /**
     * Advances the absolute offset by one for each byte consumed. When the current segment runs
     * out, fillTo opens the next one and the read is retried.
     */
    private final int readVarint() throws IOException {
        // Read a var-int encoded value from the stream.
        // Each byte carries 7 bits; a set high bit means another byte follows.
        int value = this.stream.read();

        if (value == -1) {
            this.fillTo(this.offset);
            value = this.stream.read();
        }

        this.offset++;
        if (value >= 128) {
            value &= 0x7F;

            int set;
            do {
                set = this.stream.read();
                if (set == -1) {
                    this.fillTo(this.offset);
                    set = this.stream.read();
                }

                this.offset++;
                value = (value << 7) | (set & 0x7F);
            } while (set >= 128);
        }

        return value;
    }
    /**
     * Skips forward to an absolute offset by reading and discarding bytes into the buffer. The
     * segment is reopened when the target lies in a different segment file or behind the current
     * position, because the stream cannot move backward. Reads are capped at buffer.length - 623
     * bytes per call, and end of stream stops the skip early.
     */
    final void fillTo(int target) throws IOException {

        int nextSegment = target >> 15;
        if (nextSegment != this.segment || target < this.offset) {
            // Open that segment
            this.openSegment(nextSegment);
        }

        int bytesToRead = this.buffer.length - 623;

        while (true) {
            int lengthToRead = target - this.offset;
            if (lengthToRead == 0) {
                break;
            }

            int readCount = lengthToRead > bytesToRead ? bytesToRead : lengthToRead;
            int bytesRead = this.stream.read(this.buffer, 623, readCount);
            if (bytesRead == -1) {
                break;
            }

            this.offset += bytesRead;
        }
    }

    /**
     * The owner must be set before init, since opening a segment asks it for the resource stream.
     */
    public PagedReader(DataSource ds, String name, int maxPages) {
        this.owner = ds;
        this.init(name, maxPages);
    }
}
