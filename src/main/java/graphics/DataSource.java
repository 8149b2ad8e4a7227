package graphics;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's resources, handed in by the library's caller.
 */
public interface DataSource {

    /**
     * A resource by its path, such as "/font.bin"; null where there is none.
     */
    InputStream openResource(String name) throws IOException;

    /**
     * Decodes the JPEG in data[offset, offset + length) into opaque ARGB ints, row after row from
     * pixels[pixelOffset].
     */
    void decodeImage(byte[] data, int offset, int length, int[] pixels, int pixelOffset);
}
