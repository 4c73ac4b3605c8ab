/*
 * Holds a frame size and a frame interval in 100 ns units, and turns the interval into a rounded
 * frame rate.
 */
package telvezo.mediastream;

public class VideoFormat {
    private int width;
    private int height;
    /** frame interval in 100 ns units, so 333333 is 30 frames per second */
    private int frameInterval;

    public VideoFormat(int width, int height, int frameInterval) {
        this.width = width;
        this.height = height;
        this.frameInterval = frameInterval;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Frames per second, rounded: 333333 gives 30. */
    public int getFrameRate() {
        // Adding half the interval before dividing rounds to the nearest rate: 400000 gives
        // 10200000 / 400000 = 25. The long literal keeps the sum from overflowing int, and an
        // interval of 0 throws ArithmeticException.
        return (int) ((10000000L + frameInterval / 2) / frameInterval);
    }
}
