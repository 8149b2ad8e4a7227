package graphics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class BufferedCanvasTest {

    @Test
    public void keyQueueHoldsBackKeyFiveAndDropsWhenFull() {
        BufferedCanvas canvas = new BufferedCanvas();
        canvas.setKeyDown('\u0002');
        canvas.setKeyDown('\u0005');
        assertEquals('\u0002', canvas.popKey());
        assertEquals('\0', canvas.popKey());
        canvas.setKeyUp('\u0002');
        canvas.setKeyDown('\u0005');
        assertEquals('\u0005', canvas.popKey());
        for (char c = 'a'; c < 'k'; c++) {
            canvas.pushKey(c);
        }
        String read = "";
        for (char c; (c = canvas.popKey()) != '\0'; ) {
            read += c;
        }
        assertEquals("abcdefghi", read);
    }

    @Test
    public void framesAndStripsGoThroughTheDisplay() {
        Host host = new Host();
        host.frame = 100;
        BufferedCanvas canvas = SpriteTest.canvas(host, 50, 30);
        canvas.present();
        assertEquals(132, host.frame);
        assertEquals(32, canvas.frameDelta);
        assertEquals(1, host.flushes);
        host.frame = 200;
        canvas.waitFrame(32);
        assertEquals(200, host.frame);
        assertEquals(68, canvas.frameDelta);

        canvas.appendChild(new Sprite(0, 0, 2, 2, 0xffffffff));
        canvas.flushInStrips();
        assertEquals(Arrays.asList("0,0,40,30", "40,0,50,30"), host.marks);
        assertEquals(0xffffffff, canvas.backBuffer[0]);
        assertEquals(220, host.frame);
        host.marks.clear();
        canvas.flushInRows();
        assertEquals(0, host.marks.size());
        canvas.setSize(50, 25);
        canvas.flushInRows();
        assertEquals(Arrays.asList("0,0,50,20", "0,20,50,25"), host.marks);
        assertEquals(1, host.flushes);
    }

    @Test
    public void dirtyAreasPastTheTableStillRedraw() {
        BufferedCanvas canvas = SpriteTest.canvas(new Host(), 80, 2);
        canvas.flushDirty();
        Arrays.fill(canvas.backBuffer, 7);
        for (int x = 0; x <= 64; x += 4) {
            canvas.propagateDirty(x, 0, x + 2, 1);
        }
        canvas.flushDirty();
        assertEquals(0xff000000, canvas.backBuffer[0]);
        assertEquals(0xff000000, canvas.backBuffer[64]);
        assertEquals(7, canvas.backBuffer[80]);
    }
}
