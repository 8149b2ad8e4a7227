/*
 * Tests two region shapes drawn on a canvas. Rasterizer takes edges in 15-bit fixed coordinates
 * through shiftRange, finalised by flushCount, fills between them with palette indices from
 * findOrAdd, draws partly covered edge pixels blended, and sampleAt must agree with every fully
 * drawn pixel. ShadedTexture builds a height map from the same kind of edges, smooths it across
 * region borders and shades with pack pages given per region by setOwner.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RasterizerTest {

    @Test
    public void regionsDrawWithSmoothEdgesAndSampleAsDrawn() {
        BufferedCanvas canvas = SpriteTest.canvas(new Host(), 32, 4);
        Rasterizer shape = new Rasterizer();
        shape.reset(32, 4, 4, 4);
        int red = shape.findOrAdd(0xffff0000);
        // The first colour added gets index 1, sampleAt answers 0 outside every region, and adding
        // the same colour again returns the same index.
        assertEquals(1, red);
        assertEquals(1, shape.findOrAdd(0xffff0000));
        // two rectangles, then an edge slanting from (22, 0) to (18, 4) and open to the right;
        // the last edge goes into the bottom row
        int[][] edges = {{2, 4, 2, 0}, {6, 0, 6, 4}, {10, 4, 10, 1}, {14, 1, 14, 4}, {18, 4, 22, 0}};
        for (int[] e : edges) {
            shape.shiftRange(e[0] << 15, e[1] << 15, e[2] << 15, e[3] << 15, 0, red);
        }
        assertEquals(2052, shape.edgeCapacity);
        assertEquals(18, shape.flushCount());
        canvas.appendChild(shape);
        canvas.flushDirty();

        int[] px = canvas.backBuffer;
        String[] rows = new String[4];
        for (int y = 0; y < 4; y++) {
            rows[y] = "";
            for (int x = 0; x < 32; x++) {
                int p = px[y * 32 + x];
                rows[y] += p == 0xffff0000 ? 'R' : p == 0xff000000 ? '.' : '+';
                // Sampled at the pixel's vertical centre, half a pixel (16384) below its top.
                int sample = shape.sampleAt(x << 15, (y << 15) + 16384);
                // Blended edge pixels are left out; fully red or black pixels must match the
                // sample.
                assertTrue(p != 0xffff0000 && p != 0xff000000 || (p == 0xffff0000) == (sample == red));
            }
        }
        // The slanted edge starts one pixel further left each row, from 21 in row 0 to 18 in row
        // 3, with the blended pixel just before the red; row 1 is not checked.
        assertEquals("..RRRR...............+RRRRRRRRRR", rows[0]);
        assertEquals("..RRRR....RRRR.....+RRRRRRRRRRRR", rows[2]);
        assertEquals("..RRRR....RRRR....+RRRRRRRRRRRRR", rows[3]);
        // Half covered by the slant, pixel 18 of row 3 mixes red with black to 0x7f.
        assertEquals(0xff7f0000, px[3 * 32 + 18]);

        // An 8-row grid whose only edge spans rows 6 to 8: row 7 is red right of x 4 and empty
        // left of it.
        shape.reset(32, 8, 4, 4);
        red = shape.findOrAdd(0xffff0000);
        shape.shiftRange(4 << 15, 8 << 15, 4 << 15, 6 << 15, 0, red);
        shape.flushCount();
        assertEquals(red, shape.sampleAt(6 << 15, (7 << 15) + 16384));
        assertEquals(0, shape.sampleAt(2 << 15, (7 << 15) + 16384));
    }

    @Test
    public void shadedTextureSmoothsHeightsAndShadesPackPages() {
        byte[] light = new byte[4097];
        byte[] dark = new byte[4097];
        light[0] = 0x7f;
        light[1] = (byte) 0xff;
        dark[0] = 0x7c;
        for (int i = 2; i < 4097; i++) {
            light[i] = dark[i] = (byte) 150;
        }
        Host host = new Host();
        host.pack("t", 5000, Host.bytes(0, 0, 0, 0, 0), Host.bytes('r', 64, 64, 0, 0, light),
            Host.bytes('r', 64, 64, 0, 0, dark));
        PagedReader pages = new PagedReader(host, "t", 3);

        ShadedTexture map = new ShadedTexture();
        map.reset(512, 512, 64, 4);
        // Region 0 has height 50; the new region, right of the edge at x 256, has height 100.
        map.setValue(0, 50);
        int high = map.findOrAdd(100);
        map.shiftRange(256 << 15, 512 << 15, 256 << 15, 0, 0, high);
        map.flushCount();
        map.setOwner(0, pages, 1);
        map.setOwner(high, pages, 2);
        map.buildLookup();

        int[] row = new int[8];
        for (int c = 0; c < 8; c++) {
            row[c] = map.pixelData[200 * 256 + 124 + c] & 255;
        }
        // The step from 50 to 100 is smoothed into a ramp over four pixels.
        assertEquals("[50, 50, 53, 65, 84, 96, 100, 100]", java.util.Arrays.toString(row));
        assertEquals(100, map.pixelData[65535]);
        assertEquals((65 << 12) + (19 << 11), map.sampleColor((127 << 16) + 32768, 5 << 16));
        assertEquals(50 << 12, map.sampleColor(3 << 16, 7 << 16));
        assertEquals(50 << 12, map.sampleColor(255 << 16, 0));
        // paletteColor gives the page set by setOwner for the region under the point: 1 left of x
        // 256, 2 right of it.
        assertEquals(1, map.paletteColor(100 << 15, 0));
        assertEquals(2, map.paletteColor(300 << 15, 5 << 15));

        BufferedCanvas canvas = SpriteTest.canvas(host, 512, 2);
        canvas.appendChild(map);
        canvas.flushDirty();
        int[] px = canvas.backBuffer;
        assertEquals(0xfff8f8f8, px[512 + 249]);
        assertEquals(0x7c7c7c, px[512 + 252]);
        assertEquals(0x7c0000, px[512 + 257]);
        assertEquals(0xba0000, px[512 + 258]);
        assertEquals(0xfff80000, px[512 + 260]);
    }
}
