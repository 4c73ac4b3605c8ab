/*
 * Package-private bridge to the native owliftusb library: static wrappers forward to private
 * native methods, and most int results pass through mapError before they return. The static
 * initializer loads the library once, choosing between two library builds from the Android release
 * string. Most calls take a native pointer as the first argument; create, createHandle and
 * convertFrame do not.
 */
package telvezo.owlift;

import android.os.Build;

/**
 * 
 * <p>library interface to access the native owliftusb library</p>
 *
 */
final class OwliftUsbJNI {

    static {
        // Falls back to the 400 build when the release cannot be parsed.
        String vlib = "400";
        try {
            final String[] vs = Build.VERSION.RELEASE.split("\\.");
            int v;
            // Builds a comparable number from the release: "4.4.2" gives 400 + 40 + 2 = 442, "3.1"
            // gives 310, and a single part such as "9" falls to the default 400.
            switch (vs.length) {
                case 2:
                    v = Integer.parseInt(vs[0]) * 100 + Integer.parseInt(vs[1]) * 10;
                    break;
                case 3:
                    v = Integer.parseInt(vs[0]) * 100 + Integer.parseInt(vs[1]) * 10 + Integer.parseInt(vs[2]);
                    break;
                default:
                    v = 400;
                    break;
            }
            // A value of 400 or more loads the 400 build, e.g. "10.0" gives 1000; a parse failure
            // such as "4.0-rc" is caught and keeps "400".
            vlib = (v >= 400) ? "400" : "310";
        } catch (Throwable e) {
        }
        // Sits outside the try, so a missing library fails class initialization, and every later
        // use of this class fails as well.
        System.loadLibrary("owliftusb" + vlib);
    }

    /**
     * Zero, negative numbers and numbers at or past the table length pass through unchanged, while
     * the rest are looked up: 2 stays 2, 18 stays 18, 5 becomes 1000 and 40 stays 40.
     */
    private static int mapError(int nativeErr) {
        return (nativeErr == 0 || nativeErr < 0 || nativeErr >= errorCodes.length) ? nativeErr : errorCodes[nativeErr];
    }

    private OwliftUsbJNI() {
    }

    static int create(final long[] ptrs, final int w, final int h) {
        return n000(ptrs, w, h);
    }

    static void release(final long ptr) {
        n001(ptr);
    }

    static void readHeader(final long ptr, final byte[] buf, final int sz) {
        n002(ptr, buf, sz);
    }

    static int readBuffer(final long ptr, byte[] dst, int sz) {
        return mapError(n003(ptr, dst, sz));
    }

    static int convert(final long ptr, final int sdw, final byte[] src, final int ddw, final byte[] dst, int dstBufLen, final int decodeType, final int convtype) {
        return mapError(n004(ptr, sdw, src, ddw, dst, dstBufLen, decodeType, convtype));
    }

    static void setRange(final long ptr, final int min, final int max) {
        n005(ptr, min, max);
    }

    static int getStatus(final long ptr) {
        return mapError(n006(ptr));
    }

    static int getFrameHeight(final long ptr) {
        return mapError(n007(ptr));
    }

    static void setDescriptor(final long ptr, final int fd) {
        n008(ptr, fd);
    }

    static void reset(final long ptr) {
        n009(ptr);
    }

    static boolean isStreaming(final long ptr) {
        return n010(ptr);
    }

    static void setFlag(final long ptr, boolean flag) {
        n011(ptr, flag);
    }

    /**
     * Returns the native value without error mapping, unlike the int wrappers around it.
     */
    static int getThreshold(final long ptr) {
        return n012(ptr);
    }

    static void setThreshold(final long ptr, final int threshold) {
        n013(ptr, threshold);
    }

    static boolean isEnabled(final long ptr) {
        return n014(ptr);
    }

    static void setEnabledFlag(final long ptr, final boolean flag) {
        n015(ptr, flag);
    }

    static long getHandle(final long ptr) {
        return n016(ptr);
    }

    static int configure(final long ptr, final long cfg) {
        return mapError(n017(ptr, cfg));
    }

    static int process(final long ptr, final int module, final int command, final int[] data, int sz) {
        return mapError(n018(ptr, module, command, data, sz));
    }

    static int processAlt(final long ptr, final int module, final int command, final int[] data, int sz) {
        return mapError(n019(ptr, module, command, data, sz));
    }

    static int command(final long ptr, final int module, final int command) {
        return mapError(n020(ptr, module, command));
    }

    /**
     * Takes no pointer, so it can run before any converter handle exists.
     */
    static long createHandle(final int type) {
        return n100(type);
    }

    static int convertFrame(final int w, final int h, final int sdw, final int ddw, final int magnifySize, final byte[] src, final int srcLen, final byte[] dst, final int dstLen) {
        return mapError(n101(w, h, sdw, ddw, magnifySize, src, srcLen, dst, dstLen));
    }

    /**
     * Reached only through the wrappers above; under JNI naming, each must match a symbol exported
     * by the loaded library.
     */
    private static native int n000(long[] ptrs, int imageWidth, int imageHeight);

    private static native void n001(long ptr);

    private static native void n002(long ptr, byte[] range_buf, int size);

    private static native int n003(long ptr, byte[] dst, int size);

    private static native int n004(long ptr, int sdw, byte[] src, int ddw, byte[] dst, int dstBufLen, int decodeType, int convtype);

    private static native void n005(long ptr, int tempMin, int tempMax);

    private static native void n008(long ptr, int fd);

    private static native int n006(long ptr);

    private static native int n007(long ptr);

    private static native void n009(long ptr);

    private static native boolean n010(long ptr);

    private static native void n011(long ptr, boolean flag);

    private static native int n012(long ptr);

    private static native void n013(long ptr, int threshold);

    private static native boolean n014(long ptr);

    private static native void n015(long ptr, boolean flag);

    private static native long n016(long ptr);

    private static native int n017(long ptr, long hdl);

    private static native int n018(long ptr, int type, int cmd, int[] buffer, int size);

    private static native int n019(long ptr, int type, int cmd, int[] buffer, int size);

    private static native int n020(long ptr, int cmd, int param);

    private static native long n100(int type);

    private static native int n101(int imageWidth, int imageHeight, int sdw, int ddw, int magnifySize, byte[] rawBuf, int rawLength, byte[] rgbBuf, int rgbLength);
    
    // maps native error numbers to library error codes
    private static final int[] errorCodes = { 0, 1000, 2, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 18,
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };
}
