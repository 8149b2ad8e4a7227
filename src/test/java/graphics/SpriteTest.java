/*
 * Tests the Sprite tree and its drawing. tags and tagged read and build children by tag to check
 * child order; canvas makes a black-filled BufferedCanvas on a Host, and add appends and returns a
 * child. The tests cover child ordering and removal, creation by class name, the layout helpers
 * with the shared offsetX margin, drawing of fills, blends, gradients, clipping, depth, pivots,
 * centring and grid snapping with redraw of only what changed, and hit tests after
 * updateTransform.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class SpriteTest {

    static String tags(Sprite parent) {
        String s = "";
        for (Sprite c = parent.firstChild; c != null; c = c.nextSibling) {
            s += (char) c.tag;
        }
        return s;
    }

    static Sprite tagged(char tag, int zOrder) {
        Sprite s = new Sprite();
        s.setTag(tag);
        s.setZOrder(zOrder);
        return s;
    }

    @Test
    public void childrenAreOrderedAddedAndRemoved() {
        Sprite root = new Sprite();
        Sprite a = tagged('a', 1), b = tagged('b', 5), c = tagged('c', 1), d = tagged('d', 9);
        root.appendChild(a);
        root.appendChild(b);
        root.appendChild(c);
        root.appendChild(a);
        // appendChild keeps higher zOrder first, so b with 5 leads; appending a a second time
        // still gives bac.
        assertEquals("bac", tags(root));
        root.attachChild(d);
        // attachChild adds d at the end despite its higher zOrder.
        assertEquals("bacd", tags(root));
        root.removeChild(a);
        c.detach();
        assertEquals("bd", tags(root));
        assertNull(a.parent);
        assertFalse(c.isAttached());

        Sprite grandchild = tagged('g', 0);
        b.appendChild(grandchild);
        // removeAll empties root but leaves b's own child attached, while clearChildren below
        // detaches the whole subtree.
        root.removeAll();
        assertNull(root.firstChild);
        assertSame(b, grandchild.parent);
        root.appendChild(b);
        root.clearChildren();
        assertNull(b.parent);
        assertNull(grandchild.parent);

        assertTrue(Sprite.createByName("graphics.TextLayer") instanceof TextLayer);
        // An unknown class and a class that is not a Sprite both give null.
        assertNull(Sprite.createByName("graphics.Nothing"));
        assertNull(Sprite.createByName("java.lang.String"));
    }

    @Test
    public void layoutPlacesChildren() {
        Label.font = Host.textFont();
        // offsetX is static, so the finally block restores 0 for the other tests.
        Sprite.offsetX = 4;
        try {
            Sprite box = new Sprite();
            Sprite wide = new Sprite(0, 0, 100, 10, 0);
            Sprite next = new Sprite(0, 0, 20, 6, 0);
            box.appendHorizontal(wide);
            box.appendHorizontal(next);
            // next goes under wide at x 4, the margin; box is 100 + 2 * 4 = 108 wide and 10 + 6 =
            // 16 high.
            assertEquals(108, box.width);
            assertEquals(16, box.height);
            assertEquals(10 << 15, next.fixedY);
            assertEquals(4 << 15, next.fixedX);

            Sprite right = new Sprite(0, 0, 40, 6, 0);
            box.addRightAligned(right);
            // Placed at (108 - 40) / 2 = 34, under the first two, and box grows to 22 high.
            assertEquals(34 << 15, right.fixedX);
            assertEquals(16 << 15, right.fixedY);
            Sprite mid = new Sprite(0, 0, 8, 8, 0);
            box.addCentred(mid);
            // Centred in the 108 by 22 box without growing it: (108 - 8) / 2 = 50 and (22 - 8) / 2
            // = 7.
            assertEquals(50 << 15, mid.fixedX);
            assertEquals(7 << 15, mid.fixedY);

            Label label = box.addLabel("AB");
            // 'A' is 3 wide plus 'B' 2, by the font height 4, stacked at y 22.
            assertEquals(5, label.width);
            assertEquals(4, label.height);
            assertEquals(22 << 15, label.fixedY);
            Label node = box.addTextNodeWithStyle("C", 0xffffffff);
            // 'C', 4 wide, centres at (108 - 4) / 2 = 52 and lands at y 26, so box ends 30 high.
            assertEquals(52 << 15, node.fixedX);
            assertEquals(0xffffffff, node.color);
            assertEquals(30, box.height);

            Sprite s = new Sprite(0, 0, 10, 10, 0);
            s.centerIn(0, 0, 100, 8);
            // (100 - 10) / 2 = 45; a 10-high sprite in a region 8 high gets y 0.
            assertEquals(45 << 15, s.fixedX);
            assertEquals(0, s.fixedY);
            s.centerIn(0, 20, 100, 24);
            assertEquals(14 << 15, s.fixedY);
        } finally {
            Sprite.offsetX = 0;
        }
    }

    static BufferedCanvas canvas(Host host, int width, int height) {
        BufferedCanvas canvas = new BufferedCanvas();
        // The black fill means any pixel no sprite touched reads 0xff000000.
        canvas.setTarget(host);
        canvas.setSize(width, height);
        canvas.setColor(0xff000000);
        return canvas;
    }

    /**
     * Returns the child so it can be set up further in one expression.
     */
    static Sprite add(Sprite parent, Sprite child) {
        parent.appendChild(child);
        return child;
    }

    @Test
    public void canvasDrawsFillsClipsAndScales() {
        Host host = new Host();
        BufferedCanvas canvas = canvas(host, 40, 8);
        int[] px = canvas.backBuffer;
        add(canvas, new Sprite(0, 0, 2, 2, 0xff00ff00));
        add(canvas, new Sprite(2, 0, 2, 2, 0x80ffffff));
        add(canvas, new Sprite(4, 0, 2, 2, 0x40ffffff));
        Sprite gradient = add(canvas, new Sprite(6, 0, 2, 4, 0xff000000));
        gradient.setTileCount(0xff0000ff);
        Sprite parent = add(canvas, new Sprite(8, 0, 4, 4, 0xffff0000));
        add(parent, new Sprite(2, 2, 8, 8, 0xff0000ff));
        add(canvas, new Sprite(12, 0, 2, 2, 0xff00ff00)).setDepth(65536);
        Sprite pivoted = add(canvas, new Sprite(18, 2, 2, 2, 0xff00ff00));
        pivoted.pivotX = 1;
        pivoted.pivotY = 1;
        add(canvas, new Sprite(22, 0, 2, 2, 0xff00ff00)).centred = true;
        Sprite snapped = new Sprite(0, 0, 2, 2, 0xff00ff00);
        snapped.setFixedPos((26 << 15) + 20000, 0);
        snapped.snapToGrid = true;
        add(canvas, snapped);
        Sprite unsnapped = add(canvas, new Sprite(0, 0, 2, 2, 0xff00ff00));
        unsnapped.setFixedPos((30 << 15) + 20000, 0);
        canvas.flushDirty();

        assertEquals(1, host.flushes);
        assertEquals(0xff00ff00, px[0]);
        // Half-transparent white over black blends to 0x7f and quarter-transparent to 0x3f, and
        // these pixels read with alpha byte 0.
        assertEquals(0x007f7f7f, px[2]);
        assertEquals(0x003f3f3f, px[4]);
        assertEquals(0xff000000, px[6]);
        // Two rows down the 4-high gradient it is halfway from black to blue.
        assertEquals(0xff00007f, px[2 * 40 + 6]);
        assertEquals(0xffff0000, px[3 * 40 + 9]);
        // The 8 by 8 child at (2, 2) is clipped to its 4 by 4 parent, so row 4 under it stays
        // black.
        assertEquals(0xff0000ff, px[3 * 40 + 11]);
        assertEquals(0xff000000, px[4 * 40 + 11]);
        assertEquals(0xff000000, px[3 * 40 + 16]);
        // Depth 65536 doubles the 2 by 2 sprite to cover x 12 to 15.
        assertEquals(0xff00ff00, px[3 * 40 + 15]);
        // Pivot (1, 1) moves the drawing up and left by one, to start at (17, 1).
        assertEquals(0xff00ff00, px[40 + 17]);
        assertEquals(0xff000000, px[2 * 40 + 19]);
        // Centred at x 22, it covers 21 and 22.
        assertEquals(0xff00ff00, px[21]);
        // At 26 + 20000 / 32768, snapping drops the fraction and starts at 26, while the unsnapped
        // copy at 30 plus the same fraction starts at 31.
        assertEquals(0xff00ff00, px[26]);
        assertEquals(0xff000000, px[30]);
        assertEquals(0xff00ff00, px[31]);

        Arrays.fill(px, 7);
        pivoted.setPos(35, 5);
        // Only the moved sprite's old and new areas are redrawn: its old spot turns black, it
        // shows at (34, 4), and pixels outside stay 7.
        canvas.flushDirty();
        assertEquals(0xff000000, px[40 + 17]);
        assertEquals(0xff00ff00, px[4 * 40 + 34]);
        assertEquals(7, px[4 * 40 + 20]);
        assertEquals(7, px[0]);

        gradient.setTileCount(0xff00ff00);
        canvas.flushDirty();
        // A changed gradient colour redraws it, halfway to green being 0x7f.
        assertEquals(0xff007f00, px[2 * 40 + 6]);
    }

    @Test
    public void hitTestsUseBoundsMarginsAndGroups() {
        Sprite group = new Sprite();
        Sprite box = new Sprite(10, 10, 4, 4, 0);
        Sprite centred = new Sprite(20, 0, 4, 4, 0);
        centred.centred = true;
        group.appendChild(box);
        group.appendChild(centred);
        // World positions come from updateTransform, so the hit tests follow it.
        group.updateTransform(0, 0, 32768);
        assertTrue(box.containsPoint(10, 10));
        assertFalse(box.containsPoint(14, 10));
        // (14, 10) lies just past the 4-wide box, yet hitTest with margin 1 accepts (14, 13) and
        // refuses (8, 10), two pixels out.
        assertTrue(box.hitTest(14, 13, 1));
        assertFalse(box.hitTest(8, 10, 1));
        assertFalse(centred.containsPoint(19, 1));
        assertTrue(centred.containsPoint(20, 1));
        assertTrue(group.containsPoint(11, 11));
        assertFalse(group.containsPoint(0, 0));
    }
}
