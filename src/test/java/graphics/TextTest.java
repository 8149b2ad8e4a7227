package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class TextTest {

    @Test
    public void fontLoadsAndMeasures() {
        BitmapFont font = Host.textFont();
        assertEquals(5, font.stringWidth("AB"));
        assertEquals(14, font.stringWidth("A ;zC:"));
        assertEquals(42, font.stringWidth("A\tB"));
        assertEquals(80, font.stringWidth("CCCCCCCCCA\t"));

        Host host = new Host();
        host.font("f", 5, 4, 'A', 3);
        assertFalse(font.load(host, "none"));
        host.files.put("/cut", Arrays.copyOf(host.files.get("/f"), host.files.get("/f").length - 1));
        assertFalse(font.load(host, "cut"));
    }

    static TextLayer menu(String... entries) {
        Label.font = Host.textFont();
        TextLayer menu = new TextLayer();
        for (String s : entries) {
            menu.createEntry(s).setStyle(0xffffffff);
        }
        return menu;
    }

    @Test
    public void menuDrawsEntriesAndRedrawsTheSelection() {
        Host host = new Host();
        BufferedCanvas canvas = SpriteTest.canvas(host, 40, 24);
        canvas.appendChild(menu("AB", "B:", "CA"));
        canvas.flushDirty();
        int[] px = canvas.backBuffer;
        assertEquals(0xffffffff, px[2 * 40]);
        assertEquals(0xffffffff, px[5 * 40 + 4]);
        assertEquals(0xff000000, px[5 * 40 + 5]);
        assertEquals(0x007f7f7f, px[10 * 40]);
        assertEquals(0x007f7f7f, px[13 * 40 + 3]);
        assertEquals(0xff000000, px[13 * 40 + 4]);
        assertEquals(0x007f7f7f, px[18 * 40 + 6]);

        ((TextLayer) canvas.firstChild).handleKey('\u0004', 0, 0);
        canvas.flushDirty();
        assertEquals(0x007f7f7f, px[2 * 40]);
        assertEquals(0xffffffff, px[10 * 40]);
        assertEquals(0x007f7f7f, px[18 * 40 + 6]);
    }

    @Test
    public void listMenuSelectsByKeysPointerTagAndIndex() {
        TextLayer menu = menu("AB", "B:", "CA", "A");
        menu.updateTransform(0, 0, 32768);
        assertEquals('\0', menu.handleKey('\u0003', 0, 0));
        assertEquals(3, menu.getSelectedIndex());
        menu.handleKey('\u0004', 0, 0);
        assertEquals(0, menu.getSelectedIndex());
        assertEquals('A', menu.handleKey('\n', 0, 0));
        assertEquals('\u0001', menu.handleKey('\u0001', 0, 0));
        menu.handleKey('\u0004', 0, 0);
        assertEquals('B', menu.handleKey('\u0002', 0, 0));
        assertEquals(16384, menu.firstChild.opacity);

        assertEquals('C', menu.handleKey('\u0005', 3, 19));
        assertSame(menu.firstChild.nextSibling.nextSibling, menu.selected);
        assertEquals('\0', menu.handleKey('\u0005', 3, 40));
        assertEquals('B', menu.handleKey('B', 0, 0));
        assertEquals(1, menu.getSelectedIndex());

        menu.selectByTag('A');
        assertEquals(3, menu.getSelectedIndex());
        menu.selectByIndex(2);
        assertEquals(2, menu.getSelectedIndex());
        menu.selectByIndex(9);
        assertEquals(2, menu.getSelectedIndex());
        assertEquals(16384, menu.selected.opacity);
        assertEquals("CA", menu.getSelectedLabel().text);
    }

    @Test
    public void gridAndFramedItemsShowPackImages() {
        Host host = new Host();
        host.pack("p", 700, Host.bytes(0, 0, 0, 0, 0), Host.bytes('r', 6, 5, 0, 0, Host.raw(0x7f, 0xff)));
        TextLayer.fontFrames = new PagedReader(host, "p", 2);
        TextLayer menu = menu("AB");
        Label item = menu.createItemWithTag("B:", 1);
        assertEquals(6, item.width);
        assertEquals(5, item.height);
        menu.selectByIndex(1);
        assertNull(menu.getSelectedLabel());
        assertEquals('\u0002', menu.handleKey('\u0002', 0, 0));

        TextLayer grid = new TextLayer();
        grid.selectionMode = 10;
        for (int i = 0; i < 7; i++) {
            grid.addFramedSprite('a' + i, 1);
        }
        grid.layoutGrid(480, 300);
        grid.updateTransform(0, 0, 32768);
        Sprite[] cells = new Sprite[7];
        cells[0] = grid.firstChild;
        for (int i = 1; i < 7; i++) {
            cells[i] = cells[i - 1].nextSibling;
        }
        int[][] at = {{11, 45}, {458, 45}, {11, 145}, {458, 145}, {11, 245}, {160, 245}, {309, 245}};
        for (int i = 0; i < 7; i++) {
            assertEquals(at[i][0] << 15, cells[i].fixedX);
            assertEquals(at[i][1] << 15, cells[i].fixedY);
        }
        assertEquals(266, grid.height);
        Sprite icon = cells[5].firstChild;
        assertEquals(2 << 15, icon.fixedX);
        assertEquals(16384, icon.opacity);

        assertEquals('f', grid.handleKey('\u0005', 170, 255));
        assertSame(cells[5], grid.selected);
        assertEquals(32768, icon.opacity);
        assertEquals('\0', grid.handleKey('\u0005', 100, 100));
        assertEquals(32256, icon.opacity);
        assertTrue(grid.findLastChild() == icon);
    }
}
