/*
 * Checks buffer sizes, then has native code convert a frame into one scaled by SCALE_FACTOR on
 * each side.
 */
package telvezo.owlift;

public class FrameScaler {
    private static int SCALE_FACTOR = 3;

    public static int convertFrame(int w, int h, int sdw, int ddw, byte[] src, byte[] dst) {
        // For w=4 and h=2, src needs 16 bytes and dst needs 144 (12x6x2); a null or short buffer
        // returns 18 without calling native code.
        return (src == null ||
            dst == null ||
            src.length < w * h * 2 ||
            dst.length < w * SCALE_FACTOR * h * SCALE_FACTOR * 2) ?
            18 :
            OwliftUsbJNI.convertFrame(w, h, sdw, ddw, SCALE_FACTOR, src, src.length, dst, dst.length);
    }
}
