package graphics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * A test Display: serves fonts and packs built in memory, keeps a frame clock and records what
 * it is asked to show.
 */
class Host implements Display {
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> marks = new ArrayList<>();
    int frame;
    int flushes;

    public InputStream openResource(String name) {
        byte[] data = files.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void decodeImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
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
        flushes++;
    }

    public void markDirty(int x1, int y1, int x2, int y2) {
        marks.add(x1 + "," + y1 + "," + x2 + "," + y2);
    }

    /**
     * Joins the parts: a number or a char as a varint (7 bits a byte, most significant first), a
     * byte array as it is.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
                continue;
            }
            int v = part instanceof Character ? (Character) part : (Integer) part;
            for (int shift = 28; shift > 0; shift -= 7) {
                if (v >> shift != 0) {
                    out.write(v >> shift & 127 | 128);
                }
            }
            out.write(v & 127);
        }
        return out.toByteArray();
    }

    static byte[] raw(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * A font whose glyphs, from first on, are solid blocks height high and as wide as their
     * advance; an advance of 0 stores no glyph.
     */
    void font(String name, int space, int height, int first, int... advances) {
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        List<Object> parts = new ArrayList<>(Arrays.asList(space, height - 1, height, first, first + advances.length - 1));
        for (int advance : advances) {
            int before = runs.size();
            for (int n = advance * height; n > 0; n -= 16) {
                runs.write((n >= 16 ? 0 : n << 4) | 15);
            }
            parts.add(runs.size() - before);
            if (advance != 0) {
                parts.add(advance);
            }
        }
        parts.add(runs.size());
        parts.add(runs.toByteArray());
        files.put("/" + name, bytes(parts.toArray()));
    }

    /**
     * A pack: the directory, then the pages, cut into 32768-byte segment files.
     */
    void pack(String name, int bufferSize, byte[]... pages) {
        List<Object> parts = new ArrayList<>(Arrays.asList(pages.length, bufferSize));
        for (byte[] page : pages) {
            parts.add(page.length);
        }
        parts.addAll(Arrays.asList((Object[]) pages));
        byte[] all = bytes(parts.toArray());
        for (int i = 0; i << 15 < all.length; i++) {
            files.put("/" + name + i + ".bin", Arrays.copyOfRange(all, i << 15, Math.min(all.length, i + 1 << 15)));
        }
    }

    /**
     * The tests' font: ':' 2 wide, 'A' 3, 'B' 2 and 'C' 4, all 4 high, and a space of 5.
     */
    static BitmapFont textFont() {
        Host host = new Host();
        host.font("f", 5, 4, ':', 2, 0, 0, 0, 0, 0, 0, 3, 2, 4);
        BitmapFont font = new BitmapFont();
        font.load(host, "f");
        return font;
    }

    static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
