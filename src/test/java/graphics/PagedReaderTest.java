/*
 * Tests PagedReader on a six-page pack that Host builds in memory and splits into 32768-byte
 * segment files: pages that cross a segment boundary, eviction and release with their freeMemory
 * accounting, palette pages decoded into ARGB and drawn with blending, the alpha-test argument,
 * scaling and shadows, and JPEG pages decoded through the Display. Each test calls pack for a
 * fresh reader over this instance's Host.
 */
package graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class PagedReaderTest {

    // a red, blend code 4, a blue, the red again, a skip of 1, the blue again, a skip of 16 that
    // sets blend code 2, then a green
    static final byte[] TOKENS = Host.raw(0x7c, 0x00, 131, 0x00, 0x1f, 150, 135, 151, 134, 2, 0x03, 0xe0);
    /**
     * One ARGB value per pixel of the 24 by 1 pages; skipped pixels stay 0.
     */
    static final int[] DECODED = {0xfff80000, 0x800000f8, 0xfff80000, 0, 0xff0000f8,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x4000f800, 0, 0};

    final Host host = new Host();

    /**
     * Page 0 is a JPEG header, page 1 fills segment 0 so that page 2, an 'r' page, straddles the
     * segment files; page 3 is the same as an 'o' page, pages 4 and 5 are 'j' pages with and
     * without alpha runs.
     */
    PagedReader pack() throws Exception {
        // Only the first 623 bytes of this JPEG are kept as page 0, while pages 4 and 5 carry
        // their JPEGs from byte 623 on, and the test expects them to decode whole.
        byte[] header = Arrays.copyOf(Host.jpeg(16, 16, 0xffffff), 623);
        byte[] grey8 = Host.jpeg(8, 8, 0x808080);
        byte[] grey4 = Host.jpeg(4, 4, 0x808080);
        byte[][] pages = {
            Host.bytes(0, 0, 0, 0, 0, header),
            null,
            Host.bytes('r', 24, 1, 3, 4, TOKENS),
            Host.bytes('o', 24, 1, 0, 0, TOKENS),
            Host.bytes('j', 8, 8, 0, 0, 4, Arrays.copyOfRange(grey8, 623, grey8.length), Host.raw(3 << 3, 5 << 3 | 7, 7, 24 << 3 | 4)),
            Host.bytes('j', 4, 4, 0, 0, 0, Arrays.copyOfRange(grey4, 623, grey4.length)),
        };
        // The directory's byte length with 32000 in place of page 1's length: both take three
        // varint bytes, so the size matches the real directory.
        int directory = Host.bytes(6, 34000, pages[0].length, 32000, pages[2].length, pages[3].length,
            pages[4].length, pages[5].length).length;
        // Page 1 is 5 header bytes plus 32765 - directory - page 0 - 5, so directory, page 0 and
        // page 1 fill 32765 bytes and page 2 starts 3 bytes before the end of /p0.bin, continuing
        // in /p1.bin.
        pages[1] = Host.bytes(0, 0, 0, 0, 0, new byte[32765 - directory - pages[0].length - 5]);
        host.pack("p", 34000, pages);
        return new PagedReader(host, "p", 6);
    }

    @Test
    public void pagesLoadAcrossSegmentsAndEvictByClock() throws Exception {
        PagedReader reader = pack();
        assertNotNull(host.files.get("/p1.bin"));
        assertArrayEquals(DECODED, reader.getPage(2).palette);
        assertEquals(0, reader.getPage(1).palette.length);
        assertTrue(reader.preload(3, 5));
        // Page 2's header was 'r', 24, 1, 3, 4, and its fourth value comes back as pivotX.
        assertEquals(3, reader.getPage(2).pivotX);

        // A small request drops pages 1 and 2; after page 3 is read again the next call keeps it,
        // drops 4 and keeps 5, and a request too large to meet returns false, leaving page 0.
        assertTrue(reader.evictPages(1));
        assertNull(reader.pages[1]);
        assertNull(reader.pages[2]);
        reader.getPage(3);
        assertTrue(reader.evictPages(1));
        assertNotNull(reader.pages[3]);
        assertNull(reader.pages[4]);
        assertNotNull(reader.pages[5]);
        assertFalse(reader.evictPages(1 << 20));
        assertNotNull(reader.pages[0]);
        assertNull(reader.pages[3]);

        reader.preload(1, 5);
        int free = FixedMath.freeMemory;
        reader.releasePage(2);
        // Releasing the 24 by 1 page returns 24 * 4 = 96 bytes to the shared counter.
        assertEquals(free + 96, FixedMath.freeMemory);
        assertNull(reader.pages[2]);
        // Entries 3 and 5 go while 4 stays loaded.
        reader.clearEntries(3, 5);
        assertNull(reader.pages[3]);
        assertNotNull(reader.pages[4]);
        assertNull(reader.pages[5]);

        // Without segment 1, page 2 cannot load: decodeTile answers 0 and the page stays empty,
        // with no exception.
        host.files.remove("/p1.bin");
        assertEquals(0, reader.decodeTile(2, new int[24], 24, 1, 0, 0, 24, 1, 0, 0, 32768, 0, 32768));
        assertNull(reader.pages[2]);
    }

    @Test
    public void paletteFramesDrawWithBlendCodesAlphaTestScaleAndShadow() throws Exception {
        PagedReader reader = pack();
        assertArrayEquals(DECODED, reader.getPage(3).palette);

        // The grey background is what the blended pixels mix with.
        BufferedCanvas canvas = SpriteTest.canvas(host, 60, 3);
        canvas.setColor(0xff808080);
        Sprite plain = new Sprite(canvas, reader, 2, 3, 4);
        // Depth 65536 draws at double size: with the pivot (3, 4) doubled it starts at x 16 - 6 =
        // 10 and y 9 - 8 = 1, so x 12 and 13 show source pixel 1 and x 52 shows (52 - 10) / 2 =
        // 21.
        new Sprite(canvas, reader, 2, 16, 9).setDepth(65536);
        assertEquals(24, plain.width);
        canvas.flushDirty();
        int[] px = canvas.backBuffer;
        assertEquals(0x00f80000, px[0]);
        // Blend code 4 halves: blue 0xf8 with grey 0x80 gives 0xbc, and 0 with 0x80 gives 0x40;
        // the green at pixel 21 mixes a quarter, 0x80 * 3 / 4 + 0xf8 / 4 = 0x9e.
        assertEquals(0x004040bc, px[1]);
        // Pixel 3 is a skip, so the background stays.
        assertEquals(0xff808080, px[3]);
        assertEquals(0x00609e60, px[21]);
        assertEquals(0x004040bc, px[60 + 12]);
        assertEquals(0x004040bc, px[2 * 60 + 13]);
        assertEquals(0x00609e60, px[2 * 60 + 52]);

        int[] buffer = new int[24];
        Arrays.fill(buffer, 0x05808080);
        // With 6 in this argument the call returns 5, the buffer's alpha, and draws nothing; with
        // 5 it draws and returns 0.
        assertEquals(5, reader.decodeTile(2, buffer, 24, 1, 0, 0, 24, 1, 0, 0, 32768, 6, 32768));
        assertEquals(0x05808080, buffer[0]);
        assertEquals(0, reader.decodeTile(2, buffer, 24, 1, 0, 0, 24, 1, 0, 0, 32768, 5, 32768));
        assertEquals(0x05f80000, buffer[0]);

        Arrays.fill(buffer, 0x05808080);
        buffer[2] = 0x20808080;
        // Shadows darken the buffer under covered pixels, to a quarter under the opaque red, a
        // half under the blended blue and three quarters under the green, while the pixel with
        // alpha 0x20 and the skipped pixel keep their value.
        reader.getPage(2).drawShadowScaled(buffer, 24, 1, 0, 0, 24, 1, 0, 0, 32768, 0, 32768);
        assertEquals(0x00202020, buffer[0]);
        assertEquals(0x00404040, buffer[1]);
        assertEquals(0x20808080, buffer[2]);
        assertEquals(0x05808080, buffer[3]);
        assertEquals(0x00606060, buffer[21]);
    }

    @Test
    public void jpegPagesDecodeThroughTheDisplayWithAlphaRuns() throws Exception {
        PagedReader reader = pack();
        SpriteDecoder page = reader.getPage(4);
        assertEquals(2, page.palette[0]);
        assertEquals(0, page.palette[2]);
        assertEquals(0xe0808080, page.palette[3]);
        assertEquals(0xe0808080, page.palette[39]);
        assertEquals(0x80808080, page.palette[63]);
        assertFalse(page.transparent);
        // at half size the run of 3 covers one and a half pixels, so pixel 2 shows source pixel 4
        int[] shadow = new int[8];
        Arrays.fill(shadow, 0x05808080);
        page.drawShadowScaled(shadow, 8, 1, 0, 0, 4, 1, 0, 0, 16384, 0, 32768);
        assertEquals(0x05808080, shadow[1]);
        assertEquals(0x00202020, shadow[2]);
        page = reader.getPage(5);
        // Page 5, stored without alpha runs, reports transparent, and its 4 by 4 image gives 16
        // opaque grey entries.
        assertTrue(page.transparent);
        assertEquals(16, page.palette.length);
        assertEquals(0xff808080, page.palette[15]);
    }
}
