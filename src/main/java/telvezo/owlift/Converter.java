/*
 * Wraps a native converter handle that turns raw frame bytes into RGB565 image bytes and reads the
 * per-pixel temperature buffer into a TempTable. getNativePtr supplies the handle: a pointer set
 * through setNativePtr wins, otherwise the VideoFunction's handle is used. Every method that
 * reaches native code checks that handle first; convert and setTempTable answer with an error
 * code, while the others throw IllegalStateException. setDecodeType builds a separate native
 * decode handle and passes it to the VideoFunction, not to this object.
 */
package telvezo.owlift;

import telvezo.owlift.OwliftInfo.DecodeType;
import telvezo.owlift.OwliftInfo.Rgb565Format;

/**
 * 
 * <p>Convert video frames data</p>
 * 
 */
public class Converter {
    public static final int DEFAULT_TEMP_LIMIT = 50;
    public static final int DEFAULT_MODE = 1;
    public static final int ERROR_LIMIT = 100;

    /**
     * Starts as blue-orange; convert takes its decode type as an argument, so this value is only
     * read back by getDecodeType.
     */
    private DecodeType decodeType = DecodeType.OWDECODETYPE_BLUE_ORANGE_16;

    private VideoFunction func;
    /**
     * Zero means unset, and getNativePtr then falls back to the VideoFunction's handle.
     */
    private long nativePtr = 0;

    public Converter() {
    }

    public Converter(VideoFunction func) {
        this.func = func;
    }

    public int convert(int sdw, byte[] src, int ddw, byte[] dst, int dstBufLen, DecodeType decodeType) {
        return convert(sdw, src, ddw, dst, null, dstBufLen, decodeType);
    }

    /**
     * Returns ERROR_LIMIT (100) when no handle exists, 18 when a buffer is null or too small, and
     * 0 once the size checks pass. The frame height is fetched from native code on each call, so
     * the sizes follow the current stream.
     */
    public int convert(int sdw, byte[] src, int ddw, byte[] dst, byte[] tmpDst, int dstBufLen, DecodeType decodeType) {
        int ret;
        if (this.getNativePtr() == 0) {
            ret = ERROR_LIMIT;
        } else {
            int height = OwliftUsbJNI.getFrameHeight(this.getNativePtr());
            // Each size is width times getFrameHeight() times 2, e.g. sdw 160 and a height of
            // 120 give 38400. The source and destination must hold at least that size; the
            // temperature buffer, read with its own length, at most that size.
            int srcBufSz = sdw * height * 2;
            int dstBufSz = ddw * height * 2;
            int tmpBufSz = ddw * height * 2;
            if (src != null && dst != null && dst.length >= dstBufSz && src.length >= srcBufSz) {
                ret = 0;
                // A null temperature buffer skips the read; a non-null one longer than tmpBufSz
                // also gives 18, e.g. 38401 bytes against 38400.
                if (tmpDst == null || tmpBufSz >= tmpDst.length) {
                    OwliftUsbJNI.convert(this.getNativePtr(), sdw, src, ddw, dst, dstBufLen, decodeType.getCode(), Rgb565Format.RGB565.getValue());
                    if (tmpDst != null) {
                        OwliftUsbJNI.readBuffer(this.getNativePtr(), tmpDst, tmpDst.length);
                    }
                    // Each successful pass ends with stop, which calls the native reset on the
                    // same handle.
                    stop();
                } else {
                    ret = 18;
                }
            } else {
                ret = 18;
            }
        }
        return ret;
    }

    /**
     * Rejects an empty or inverted range before it checks the handle, so setRange(30, 30) throws
     * IllegalArgumentException even with no handle.
     */
    public void setRange(int min, int max) throws IllegalArgumentException {
        if (min >= max) {
            throw new IllegalArgumentException();
        }
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        OwliftUsbJNI.setRange(this.getNativePtr(), min, max);
    }

    /**
     * copy the current temperature data into the given buffer.
     * @param temptable - destination buffer
     * @return error code
     */
    private int setTempBuffer(byte[] temptable) {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        // A null array gives 18; otherwise the native read is asked for the array's full length,
        // and its result comes back through the JNI error mapping.
        return temptable == null ? 18 : OwliftUsbJNI.readBuffer(this.getNativePtr(), temptable, temptable.length);
    }

    /**
     * Returns 18 for a null table and ERROR_LIMIT (100) when the table holds no buffer; only after
     * these checks is the handle tested, which throws IllegalStateException if it is absent.
     */
    public int setTempTable(TempTable temptable) {
        int ret;
        if (temptable == null) {
            ret = 18;
        } else {
            byte[] buf = temptable.getTable();
            if (buf == null) {
                ret = ERROR_LIMIT;
            } else {
                ret = setTempBuffer(buf);
            }
        }
        return ret;
    }

    /**
     * get the decode type
     * @return type
     */
    public DecodeType getDecodeType() {
        return decodeType;
    }

    /**
     * set the decode type and pass its native handle to the video function
     * @param type - decode type
     */
    public void setDecodeType(DecodeType type) {
        decodeType = type;
        // Creates a new decode handle on every call; without a VideoFunction it is passed nowhere.
        long owliftCnvProc = OwliftInfo.createHandle(decodeType);
        if (func != null) {
            func.setDecodeProc(owliftCnvProc);
        }
    }

    /**
     * Throws when no handle is available; the getters and setters below use the same guard.
     */
    public void stop() {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        OwliftUsbJNI.reset(this.getNativePtr());
    }

    public boolean isStreaming() {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        return OwliftUsbJNI.isStreaming(this.getNativePtr());
    }

    public void setFlag(boolean flag) {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        OwliftUsbJNI.setFlag(this.getNativePtr(), flag);
    }

    public int getThreshold() {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        return OwliftUsbJNI.getThreshold(this.getNativePtr());
    }

    public void setThreshold(int threshold) {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        OwliftUsbJNI.setThreshold(this.getNativePtr(), threshold);
    }

    public boolean isEnabled() {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        return OwliftUsbJNI.isEnabled(this.getNativePtr());
    }

    public void setEnabledFlag(boolean flag) {
        if (this.getNativePtr() == 0) {
            throw new IllegalStateException();
        }
        OwliftUsbJNI.setEnabledFlag(this.getNativePtr(), flag);
    }

    public void setNativePtr(long ptr) {
        this.nativePtr = ptr;

    }

    public long getNativePtr() {
        // An explicitly set pointer takes priority; with neither source it returns 0, which the
        // other methods treat as not ready.
        return nativePtr != 0 ? nativePtr : (func != null ? func.getNativeHandle() : 0);
    }
}
