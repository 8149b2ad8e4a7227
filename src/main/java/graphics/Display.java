package graphics;

/**
 * The host's screen and frame clock, handed in by the library's caller.
 */
public interface Display extends DataSource {

    int currentFrame();

    /**
     * Returns once that many frames have passed.
     */
    void advance(int frames);

    /**
     * Shows the back buffer.
     */
    void flush();

    /**
     * Shows the part of the back buffer from (x1, y1) to (x2, y2).
     */
    void markDirty(int x1, int y1, int x2, int y2);
}
