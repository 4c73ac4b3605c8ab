/*
 * Drives one device's UVC video stream through a UvcCallback, converting between this package's
 * format enums and the UVC layer's by matching constant names. start turns a StreamFormat into the
 * native format and begins streaming. It passes the device's native handle, a handle built from
 * the Converter's decode type and a fresh FrameReceiver. FrameReceiver wraps each buffer in a
 * Frame, passes it to the caller's FrameCallback and then stops the Converter. Methods that call
 * into usbFunction throw IllegalStateException when it is null, and stopStream also closes the
 * device.
 */
package telvezo.owlift;

import telvezo.usb.UsbException;
import telvezo.usb.UvcCallback;

public final class VideoFunction extends OwliftFunction {

    public interface FrameCallback {

        void onFrame(Frame frame) throws OwliftException;

        void onError(Throwable error);

    }

    /**
     * Wraps one received buffer; its length and data come straight from that buffer, and no copy
     * is made here.
     */
    public final class Frame {

        private UvcCallback.FrameBuffer buffer;


        private Frame(UvcCallback.FrameBuffer buf) {
            this.buffer = buf;
        }

        public int getLength() {
            return buffer.getLength();
        }

        public byte[] getData() {
            return buffer.getData();
        }

    }

    private UvcCallback usbFunction;
    private FrameCallback frameCallback;
    /**
     * Created with this function; its decode type selects the handle passed at start, and it is
     * stopped after each delivered frame.
     */
    private Converter decoder;

    VideoFunction(OwliftUsbDevice dev, UvcCallback func) {
        super(dev);
        this.usbFunction = func;
        this.decoder = new Converter(this);
    }

    UvcCallback getUsbFunction() {
        return usbFunction;
    }

    public Converter getDecoder() {
        return decoder;
    }

    public boolean isStreaming() {
        if (usbFunction == null) throw new IllegalStateException();
        return usbFunction.isStreaming();
    }

    public void start(StreamFormat format, int txw, int txh, boolean decoding, FrameCallback cb) throws OwliftException {
        // The device's native handle goes in as userUncompDecLibPtr, and OwliftInfo.createHandle
        // of the current decode type goes in as userUncompDecProc.
        startStream(format, txw, txh, decoding, cb, getDevice().getNativeHandle(), OwliftInfo.createHandle(decoder.getDecodeType()));
    }

    private void startStream(StreamFormat format, int txw, int txh, boolean decoding, FrameCallback cb, long userUncompDecLibPtr, long userUncompDecProc) throws OwliftException {
        if (usbFunction == null) throw new IllegalStateException();
        try {
            // Stored before startStream, so frames delivered as soon as streaming begins can find
            // the caller's callback; a later start replaces it.
            this.frameCallback = cb;
            // toNative may pass null for either enum when a name has no UVC counterpart; a
            // UsbException from this call is rethrown as OwliftException.
            usbFunction.startStream(format.toNative(), txw, txh, decoding, new FrameReceiver(),
                          userUncompDecLibPtr, userUncompDecProc);
        } catch (UsbException e) {
            throw new OwliftException(e);
        }
    }

    public void stopStream() {
        if (usbFunction == null) throw new IllegalStateException();
        usbFunction.stopStream();
        // Closing the device follows stopping the stream, so stopping the function also leaves its
        // device closed.
        getDevice().close();
    }

    @Override
    void stop() {
       // Satisfies OwliftFunction.stop with the full stopStream, which includes closing the
       // device.
       stopStream();
    }

    public PixelFormat getPixelFormat() {
        if (usbFunction == null) throw new IllegalStateException();
        // Maps the UVC encode type by name; returns null when no PixelFormat has the same name.
        return PixelFormat.fromUsbType(usbFunction.getPixelFormat());
    }

    void setDecodeProc(long userUncompDecProc) {
        if (usbFunction == null) throw new IllegalStateException();
        usbFunction.setDecodeProc(userUncompDecProc);
    }

    public int getFrameCount() {
        if (usbFunction == null) throw new IllegalStateException();
        return usbFunction.getFrameCount();
    }

    int getDroppedCount() {
        if (usbFunction == null) throw new IllegalStateException();
        return usbFunction.getDroppedCount();
    }

    void setFifoSize(int fifoSz) {
        if (usbFunction == null) throw new IllegalStateException();
        usbFunction.setFifoSize(fifoSz);
    }

    public void setResolution(int w, int h, int sdw) {
        if (usbFunction == null) throw new IllegalStateException();
        usbFunction.setResolution(w, h, sdw);
    }

    public OwliftInfo.DecodeType getDecoderType() {
        return decoder.getDecodeType();
    }

    public void setDecoderType(OwliftInfo.DecodeType type) {
        decoder.setDecodeType(type);
    }

    long getNativeHandle() {
        return getDevice().getNativeHandle();
    }

    /**
     * Callback handler for frame data from the camera
     */
    private class FrameReceiver implements UvcCallback.FrameListener {
        @Override
        public void onError(Throwable t) {
            // Errors from the UVC layer go straight to the FrameCallback stored by startStream.
            frameCallback.onError(t);
        }

        @Override
        public void onFrame(UvcCallback.FrameBuffer buffer) throws UsbException {
            Frame buf = new Frame(buffer);
            try {
                frameCallback.onFrame(buf);
                // Runs only after onFrame returns normally; an exception skips it.
                decoder.stop();
            } catch (OwliftException e) {
                // Turns the caller's OwliftException into a UsbException that carries its USB
                // code, so the failure reaches the UVC layer.
                throw new UsbException(e.getUsbCode());
            }
        }

    }


    /**
     * Payload kinds with the numeric codes used by fromCode; only UNCOMPRESSED, with code 1,
     * exists.
     */
    public static enum PayloadType {

        UNCOMPRESSED(1);

        public static PayloadType fromName(String name) {
            // Needs the exact constant name; Enum.valueOf throws IllegalArgumentException for an
            // unknown name.
            return Enum.valueOf(PayloadType.class, name);
        }

        public static PayloadType[] copyValues() {
            return values().clone();
        }

        private int code;

        PayloadType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Linear scan by code: fromCode(1) gives UNCOMPRESSED, and any other code gives null.
         */
        static PayloadType fromCode(int code) {
            PayloadType value = null;

            for (PayloadType candidate : copyValues()) {

                if (candidate.code == code) {
                    value = candidate; break;
                }

            }

            return value;
        }

        /**
         * Converts PayloadType to UvcCallback.PayloadType.
         * @return null if not found.
         */
         static UvcCallback.PayloadType toUsbType(PayloadType type) {
            // Matches on the constant name, so a non-null result needs a UVC PayloadType named
            // UNCOMPRESSED.
            UvcCallback.PayloadType result = null;

            for (UvcCallback.PayloadType value : UvcCallback.PayloadType.copyValues()) {

                if (value.toString().equals(type.toString())) {
                    result = value; break;
                }

            }

            return result;
        }

    }


    /**
     * Pixel formats with numeric codes; USER_UE uses 100, outside the run from 0 to 3.
     */
    public static enum PixelFormat {

        UNKNOWN(0), YUY2(1), UYVY(2), RGB565(3), USER_UE(100);

        public static PixelFormat fromName(String name) {
            return Enum.valueOf(PixelFormat.class, name);
        }

        public static PixelFormat[] copyValues() {
            return values().clone();
        }

        private int code;

        PixelFormat(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Linear scan by code: fromCode(3) gives RGB565, and fromCode(4) gives null.
         */
        static PixelFormat fromCode(int code) {
            PixelFormat value = null;

            for (PixelFormat candidate : copyValues()) {

                if (candidate.code == code) {
                    value = candidate; break;
                }

            }

            return value;
        }

        /**
         * Converts PixelFormat to UvcCallback.EncodeType.
         * @return null if not found.
         */
        static UvcCallback.EncodeType toUsbType(PixelFormat format) {
            // Matches names against UvcCallback.EncodeType, so only constants spelled the same on
            // both sides convert; UNKNOWN converts only if EncodeType has it too.
            UvcCallback.EncodeType result = null;

            for (UvcCallback.EncodeType value : UvcCallback.EncodeType.copyValues()) {

                if (value.toString().equals(format.toString())) {
                    result = value; break;
                }

            }

            return result;
        }

        /**
         * Converts UvcCallback.EncodeType to PixelFormat.
         * @return null if not found.
         */
        static PixelFormat fromUsbType(UvcCallback.EncodeType type) {
            PixelFormat result = null;

            for (PixelFormat value : copyValues()) {

                if (value.toString().equals(type.toString())) {
                    result = value; break;
                }

            }

            return result;
        }

    }


    /**
     * Immutable description of a requested stream: payload, pixel format, size and interval.
     */
    public static final class StreamFormat {

        private int width;
        private int height;
        private int interval;
        private PayloadType payloadType;
        private PixelFormat pixelFormat = PixelFormat.UNKNOWN;

        public StreamFormat(PayloadType payloadType, PixelFormat pixelFormat, int width, int height, int interval) {
            this.payloadType = payloadType;
            this.pixelFormat = pixelFormat;
            this.width = width;
            this.height = height;
            this.interval = interval;
        }

        private UvcCallback.Format toNative() {
            // Both enums go through the name-based toUsbType, so either enum argument to the
            // native Format can be null.
            return new UvcCallback.Format(PayloadType.toUsbType(payloadType), PixelFormat.toUsbType(pixelFormat),
                                 width, height, interval);
        }

        public StreamFormat(PayloadType payloadType, int width, int height, int interval) {
            // Leaves the pixel format as UNKNOWN.
            this(payloadType, PixelFormat.UNKNOWN, width, height, interval);
        }

        public PayloadType getPayloadType() {
            return payloadType;
        }

        public PixelFormat getPixelFormat() {
            return pixelFormat;
        }


        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getInterval() {
            return interval;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            // Any object that is not a StreamFormat falls back to Object identity, which is always
            // false here because this is a StreamFormat.
            if (!(o instanceof StreamFormat)) {
                equals = super.equals(o);
            }
            else {
                StreamFormat other = (StreamFormat)o;
                // All five fields must match; the enum fields compare by reference and the ints by
                // value.
                equals = (other.payloadType == payloadType) && (other.pixelFormat == pixelFormat) && (other.width == width) && (other.height == height) && (other.interval == interval);
            }

            return equals;
        }

        @Override
        public String toString() {
            // Shows only the payload and size, for example UNCOMPRESSED/640x480; the pixel format
            // and interval are left out.
            return payloadType + "/" + width + "x" + height;
        }

    }

}
