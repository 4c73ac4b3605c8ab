/*
 * Ties one telvezo USB device to a native instance reached through OwliftUsbJNI and to the
 * OwliftManager that keeps the active devices. open creates the instance and gives it the device's
 * file descriptor. start then prepares the video functions and registers with the host, and stop
 * undoes both and clears the cached header. The 24-byte header is read through the native handle
 * on the first getNumStreams or getStreamInfo call. Configuration and command calls all pass the
 * current handle, which is 0 until open.
 */
package telvezo.owlift;

import telvezo.usb.MediaType;
import telvezo.usb.UsbDevice;
import telvezo.usb.UsbInterface;
import telvezo.usb.UsbUtil;
import telvezo.usb.UvcCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Wraps one USB device and the native instance opened for it. functions gets one VideoFunction per
 * video-class interface, built once in the constructor.
 */
public final class OwliftUsbDevice {
    public static final int VERSION = 1;

    /**
     * Twelve 2-byte fields; loadHeader allocates exactly this many bytes and asks native code for
     * the same count.
     */
    private static final int HEADER_SIZE = 24;
    /**
     * The size used by open(), and so by start(); openWithSize takes any other size.
     */
    private static final int DEFAULT_WIDTH = 80;
    private static final int DEFAULT_HEIGHT = 60;

    private OwliftManager host = null;
    private UsbDevice usbDevice = null;
    private OwliftFunction.FunctionList functions = new OwliftFunction.FunctionList(2);

    /**
     * Cached header fields. They are zero or null until loadHeader runs, and again after reset().
     */
    private int deviceVersion;
    private int interfaceVersion;
    private int protocolVersion;
    private int numStreams;
    private int[] formatCodes = null;
    private int[] formatLimits;
    /**
     * 0 means no native instance; close() and openWithSize keep this true.
     */
    private long nativeHandle = 0;

    /**
     * Leaves host and device null, so getDeviceKey is null, the numeric getters return -1 and
     * start() throws.
     */
    public OwliftUsbDevice() {
        // no-op
    }

    /**
     * functions is filled only here, from the device's interface list as it is at construction.
     */
    OwliftUsbDevice(OwliftManager host, UsbDevice dev) {
        this.host = host;
        this.usbDevice = dev;

        // function layer
        UsbInterface.InterfaceList funcs = dev.getInterfaces();
        // Only interfaces of class MediaType.VIDEO become functions. Each is cast to UvcCallback,
        // so a video interface of another type would throw ClassCastException here.
        for (UsbInterface func : funcs) {
            if (func.getType().equals(MediaType.VIDEO))
                functions.add(new VideoFunction(this, (UvcCallback) func));
        }
    }

    UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public int hashCode() {
        // Identity is the device key (the USB device name), so two wrappers of the same device
        // compare equal. With no device set the key is null and this throws NullPointerException.
        return getDeviceKey().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Another type, or a wrapper with no device, is not equal to this one.
        return o == this || (o instanceof OwliftUsbDevice && getDeviceKey() != null
                && getDeviceKey().equals(((OwliftUsbDevice)o).getDeviceKey()));
    }

    public String getDeviceKey() {
        return usbDevice == null ? null : usbDevice.getDeviceName();
    }

    /**
     * -1 marks a missing device, as in getAddress and getSpeed.
     */
    public int getBusNumber() {
        return usbDevice == null ? -1 : usbDevice.getBusNumber();
    }

    public int getAddress() {
        return usbDevice == null ? -1 : usbDevice.getAddress();
    }

    OwliftManager getHost() {
        return host;
    }

    public OwliftFunction.FunctionList getFunctions() {
        return functions;
    }

    public int getSpeed() {
        return usbDevice == null ? -1 : usbDevice.getSpeed();
    }

    /**
     * Requires both host and device. open() comes first so each decoder is enabled against a live
     * native instance at the default 80x60 size, and the device is registered as active only after
     * that. A failed open throws IllegalStateException.
     */
    void start() {

        // validate state
        if ((host == null) || (usbDevice == null))
            throw new IllegalStateException();
        // open() releases any instance this wrapper already holds before it creates a new one at
        // the default size.
        if (open() == 0)
            throw new IllegalStateException();
        // Functions that are not VideoFunction are left as they are.
        for (int i = 0; i < functions.size(); ++i) {
            OwliftFunction func = functions.get(i);
            if (func instanceof VideoFunction) {
                Converter decodeFunc = ((VideoFunction)func).getDecoder();
                decodeFunc.setEnabledFlag(true);
                decodeFunc.setFlag(true);
            }
        }

        // we start
        host.registerDevice(this);

    }

    /**
     * Stops every function, releases the native instance and leaves the host's active list.
     * reset() then clears the cached header, so the next loadHeader reads it again.
     */
    void stop() {

        // validate state
        if (host == null)
            throw new IllegalStateException();

        // stop all functions
        for (OwliftFunction func : functions)
            func.stop();

        // close instance
        close();

        // we stop
        host.unregisterDevice(this);
        // Runs after unregistering, so the next loadHeader reads the header again from whatever
        // instance is open then.
        reset();

    }

    /**
     * The device may be replaced only while this wrapper is not attached to a host. The new
     * descriptor is handed to native code only when the device yields one (-1 means none).
     */
    public void setUsbDevice(UsbDevice dev) {
        if (dev == null) throw new IllegalArgumentException();
        // Replacing is allowed when there is no host, or when no device has been set yet.
        if (usbDevice != null && host != null) throw new IllegalStateException();
        usbDevice = dev;
        int fd = getDeviceFd();
        if (fd != -1)
            OwliftUsbJNI.setDescriptor(nativeHandle, fd);
    }

    /**
     * Open instance.
     * @return - Native handle
     */
    public long open() {
         return openWithSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Any existing native instance is released first, so each wrapper holds at most one. If create
     * fails (nonzero), the handle stays 0 and 0 is returned.
     */
    long openWithSize(int width, int height) {
        if (nativeHandle != 0)
            close();
        long[] ptrs = new long[1];
        // Native code writes the new instance into ptrs[0]. A nonzero ret leaves nativeHandle at
        // 0, because the close() above has already cleared any old one.
        int ret = OwliftUsbJNI.create(ptrs, width, height);
        if (ret == 0) {
            nativeHandle = ptrs[0];
            // A freshly created instance gets the current device's descriptor at once, so
            // setUsbDevice need not be called again after reopening.
            int fd = getDeviceFd();
            if (fd != -1)
                OwliftUsbJNI.setDescriptor(nativeHandle, fd);
        }
        return nativeHandle;
    }

    /**
     * Close instance.
     */
    public void close() {
        // Zeroing the handle makes repeated calls harmless.
        if (nativeHandle != 0) {
            OwliftUsbJNI.release(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Returns the native handle of this instance.
     */
    public long getNativeHandle() {
        return nativeHandle;
    }

    private int getDeviceFd() {
        // -1 with no device, the same value setUsbDevice and openWithSize treat as no descriptor.
        return usbDevice == null ? -1 : UsbUtil.getFileDescriptor(usbDevice);
    }

    /**
     * Little-endian: byte i is shifted left by 8*i, and the 0xFF mask stops sign extension.
     * Example: {0x34, 0x12} with size 2 gives 0x1234 = 4660.
     */
    private int bytesToInt(byte[] data, int size) {
        int result = 0;
        // With size 2 the result always lies in 0..65535 and is never negative.
        for (int i = 0; i < size; ++i)
            result += (0x000000FF & (int)data[i]) << (i * 8);
        return result;
    }

    /**
     * Reads from the buffer's current position and advances it. Throws BufferUnderflowException if
     * fewer than size bytes remain.
     */
    private byte[] readBytes(ByteBuffer buffer, int size)
    {
        byte[] bytes = new byte[size];

        for(int i = 0 ; i < size ; i++)
            bytes[i] = buffer.get();

        return bytes;
    }

    /**
     * Only the header cache is cleared; the native handle and the device are untouched.
     */
    private void reset() {
        this.deviceVersion = 0;
        this.interfaceVersion = 0;
        this.protocolVersion = 0;
        this.numStreams = 0;
        this.formatCodes = null;
        this.formatLimits = null;
    }

    /**
     * The header is 24 bytes: twelve 2-byte little-endian fields, 12 * 2 = 24. They are, in order:
     * device, interface and protocol version, stream count, four format codes, then four format
     * limits.
     */
    void loadHeader() {
        if ((numStreams != 0) && (deviceVersion != 0) && (interfaceVersion != 0) && (formatCodes == null))
            return;

        // Native code fills bb's backing array. The position starts at 0, so the reads below walk
        // the fields in order.
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE);
        // Reads through the current handle, which is still 0 before open().
        OwliftUsbJNI.readHeader(getNativeHandle(), bb.array(), HEADER_SIZE);

        deviceVersion = bytesToInt(readBytes(bb, 2), 2);
        interfaceVersion = bytesToInt(readBytes(bb, 2), 2);
        protocolVersion = bytesToInt(readBytes(bb, 2), 2);

        // The stream count is the fourth field, at bytes 6..7. For example {0x02, 0x00} gives 2.
        // The format codes follow at byte 8 and the limits at byte 16.
        numStreams = bytesToInt(readBytes(bb, 2), 2);

        // Arrays are reused across reloads and only allocated when absent.
        if (formatCodes == null)
            formatCodes = new int[4];

        for (int i = 0; i < 4; ++i)
            formatCodes[i] = bytesToInt(readBytes(bb, 2), 2);

        if (formatLimits == null)
            formatLimits = new int[4];

        for (int i = 0; i < 4; ++i)
            formatLimits[i] = bytesToInt(readBytes(bb, 2), 2);

    }

    public int getNumStreams() {
        if (usbDevice == null) {
            return -1;
        } else {
            // The first call, and the first call after stop(), may trigger a native header read.
            loadHeader(); return numStreams;
        }
    }

    /**
     * Returns the internal array itself, so caller changes are visible to this device.
     */
    public int[] getStreamInfo() {
        // null when there is no device, like the -1 from getNumStreams.
        if (usbDevice == null) {
            return null;
        } else {
            loadHeader(); return formatCodes;
        }
    }

    /**
     * A negative native result throws IllegalStateException.
     */
    public long getConfigHandle() {
        long ret = OwliftUsbJNI.getHandle(getNativeHandle());
        // Only negative native results are errors; 0 and above are returned as the handle.
        if (ret < 0) throw new IllegalStateException();
        return ret;
    }

    public void setConfig(long config) {
        int ret = OwliftUsbJNI.configure(getNativeHandle(), config);
        // Any nonzero native result throws, so 0 is the only success.
        if (ret != 0) throw new IllegalStateException();
    }

    /**
     * Returns 18 without any native call when data is null or shorter than ndata; otherwise
     * returns the native result.
     */
    public int sendCommand(int moduleID, int cmdIDBase, int[] data, int ndata) {
        // ndata must not exceed data.length. For example, an array of length 2 with ndata 3
        // returns 18 without a native call.
        return (data == null || data.length < ndata) ?
            18 : OwliftUsbJNI.process(getNativeHandle(), moduleID, cmdIDBase, data, ndata);
    }

    public int receiveCommand(int moduleID, int cmdIDBase, int[] data, int ndata) {
        // Same guard as sendCommand, with processAlt doing the native work.
        return (data == null || data.length < ndata) ?
            18 : OwliftUsbJNI.processAlt(getNativeHandle(), moduleID, cmdIDBase, data, ndata);
    }

    public int queryCommand(int moduleID, int cmdIDBase) {
        // There is no array here, so there is no guard, and the native result is returned
        // unchanged.
        return OwliftUsbJNI.command(getNativeHandle(), moduleID, cmdIDBase);
    }

    public static class DeviceList extends ArrayList<OwliftUsbDevice> {

        private static final long serialVersionUID = 1L;


        public DeviceList(int capacity) {
            super(capacity);
        }


        /**
         * Builds a new list and leaves this one unchanged. Entries without a USB device are
         * skipped.
         */
        public DeviceList filterVideoDevices() {
            DeviceList col = new DeviceList(size());
            MediaType usbClass = MediaType.VIDEO;

            for (OwliftUsbDevice dev : this) {
                UsbDevice usbDev = dev.getUsbDevice();
                // hasClass looks at the device's wrapped interfaces, so a device with only audio
                // functions is dropped.
                if ((usbDev != null) && usbDev.hasClass(usbClass))
                    col.add(dev);
            }

            return col;
        }

    }

}
