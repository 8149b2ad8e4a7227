/*
 * Runs the library on plain Java SE: resources come from a folder, JPEGs are decoded with
 * javax.imageio, the frame clock is a counter that advance bumps without waiting, and every flush
 * or dirty mark rewrites one PNG with the whole back buffer. main sets the label font and the pack
 * before any label exists, builds a 160 by 96 scene of a shaded background, a three-entry menu and
 * two pack frames, feeds the argument keys through the canvas key queue into the menu, then
 * presents once.
 */
package graphics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/**
 * The library's caller and host on plain Java SE: resources from a folder, JPEG decoding by
 * javax.imageio, a counted frame clock, and a PNG file for the screen.
 *
 * Arguments: the data folder, the PNG to write, then any keys for the menu by their codes (3 moves
 * the selection up, 4 down).
 */
public class Example implements Display {
    final File folder;
    final File screen;
    /**
     * Must be set before the first flush, which reads its size and back buffer.
     */
    BufferedCanvas canvas;
    /**
     * Only advance moves it, so no real time passes between frames.
     */
    int frame;

    Example(File folder, File screen) {
        this.folder = folder;
        this.screen = screen;
    }

    public InputStream openResource(String name) throws IOException {
        File file = new File(folder, name);
        // A missing name, or one naming a directory, gives null instead of an exception.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    public void decodeImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
            // Rows go out with the image width as scan size, so pixels needs width times height
            // ints from pixelOffset; read failures leave as UncheckedIOException because the
            // interface method declares no checked exception.
            image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, pixelOffset, image.getWidth());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int currentFrame() {
        return frame;
    }

    public void advance(int frames) {
        frame += frames;
    }

    public void flush() {
        // TYPE_INT_RGB drops the alpha byte, so the PNG holds only the colour channels; the file
        // is overwritten on each call.
        BufferedImage image = new BufferedImage(canvas.width, canvas.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, canvas.width, canvas.height, canvas.backBuffer, 0, canvas.width);
        try {
            ImageIO.write(image, "png", screen);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void markDirty(int x1, int y1, int x2, int y2) {
        // The rectangle is ignored: each dirty mark rewrites the whole PNG.
        flush();
    }

    public static void main(String[] args) {
        Example host = new Example(new File(args[0]), new File(args[1]));
        // Label's constructor and setText read these two statics, so both are set before the menu
        // creates its entries.
        Label.font = new BitmapFont();
        if (!Label.font.load(host, "font.bin")) {
            throw new IllegalStateException("no font.bin in " + args[0]);
        }
        PagedReader pack = new PagedReader(host, "pack", 3);
        TextLayer.fontFrames = pack;

        BufferedCanvas canvas = new BufferedCanvas();
        host.canvas = canvas;
        canvas.setTarget(host);
        canvas.setSize(160, 96);
        Sprite background = new Sprite(0, 0, 160, 96, 0xff203868);
        // In SpriteTest this second colour shades the sprite from top to bottom, reaching the
        // midpoint halfway down.
        background.setTileCount(0xff080810);
        canvas.appendChild(background);

        TextLayer menu = new TextLayer();
        for (String entry : new String[] {"Start", "Options", "Quit"}) {
            menu.createEntry(entry).setStyle(0xffffffff);
        }
        menu.setPos(12, 16);
        canvas.appendChild(menu);
        // These constructors attach the sprite to the canvas themselves, so the result needs no
        // variable.
        new Sprite(canvas, pack, 1, 76, 12);
        new Sprite(canvas, pack, 2, 100, 52);

        for (int i = 2; i < args.length; i++) {
            // Each key is pressed and released at once; BufferedCanvasTest shows key 5 held back
            // while key 2 is still down, and the queue keeps nine keys.
            char key = (char) Integer.parseInt(args[i]);
            canvas.setKeyDown(key);
            canvas.setKeyUp(key);
        }
        // popKey answers '\0' once the queue is empty; only the key matters to the menu here, so
        // the pointer is given as (0, 0).
        for (char key; (key = canvas.popKey()) != '\0'; ) {
            menu.handleKey(key, 0, 0);
        }
        // present hands the back buffer to flush, which writes the PNG.
        canvas.present();
    }
}
