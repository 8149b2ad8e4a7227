/*
 * Checks the fixed-point helpers, where 32768 is 1.0 and also a full turn of angle: sine and
 * cosine at quarter turns, atan2 on each axis, roots, products, quotients, colour blends and
 * random ranges.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {

    @Test
    public void anglesRootsProductsAndColours() {
        FixedMath m = new FixedMath();
        assertEquals(0, FixedMath.sinFixed(0), 1);
        assertEquals(32767, FixedMath.sinFixed(8192));
        assertEquals(-32767, FixedMath.sinFixed(24576));
        assertEquals(32767, FixedMath.cosFixed(0));
        assertEquals(0, FixedMath.cosFixed(8192), 1);
        // (x, y) = (0, 1) is angle 0, and the angle turns towards +x.
        assertEquals(0, m.atan2Fixed(0, 32768));
        assertEquals(8192, m.atan2Fixed(32768, 0));
        assertEquals(16384, m.atan2Fixed(0, -32768));
        assertEquals(-8192, m.atan2Fixed(-32768, 0));
        // Both zero gives 4096, an eighth turn, rather than an error.
        assertEquals(4096, m.atan2Fixed(0, 0));

        assertEquals(2 << 15, FixedMath.sqrtFixed(4 << 15), 2);
        // A negative argument gives the root of its magnitude: -9 gives 3.
        assertEquals(3 << 15, FixedMath.sqrtFixed(-9 << 15), 2);
        assertEquals(0, FixedMath.sqrtFixed(0));
        assertEquals(5 << 15, FixedMath.hypotFixed(3 << 15, 4 << 15), 2);
        // Products shift down 15 bits: (3 << 15) * 16384 = 3 << 29, then 3 << 14.
        assertEquals(3 << 14, FixedMath.mulFixed(3 << 15, 16384));
        assertEquals(-7, FixedMath.mulFixed(32768, -7));
        // Division shifts the dividend up 15 bits first: (3 << 30) / 16384 = 3 << 16.
        assertEquals(3 << 16, FixedMath.divFixed(3 << 15, 16384));

        // Halfway from black to white gives 0x7f per channel, with the shared alpha kept.
        assertEquals(0xff7f7f7f, FixedMath.lerpColor(0xff000000, 0xffffffff, 16384));
        assertEquals(0x12345678, FixedMath.lerpColor(0x12345678, 0x12345678, 100));
        for (int i = 0; i < 200; i++) {
            int r = FixedMath.randomRange(1, 6);
            assertTrue(r >= 1 && r <= 6);
        }
    }
}
