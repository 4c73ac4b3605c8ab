/*
 * Plain Java methods under the driver's native method names, each passing its arguments on to
 * DriverHost, UvcCamera, RecorderDevice, AudioTap, UacMicrophone or ImageTransform in this
 * package. Handles are resolved through DriverHost.find or through the get methods of UvcCamera
 * and UacMicrophone. UvcCamera.get throws a UsbException for an unknown handle, while the calls
 * that use find instead return -1 or 0, or do nothing. The Activity and Service parameters of the
 * register, delete, isRegistered and getStatus calls go unused, and isSupported always returns
 * true.
 */
package telvezo.usb;

/**
 * Stand-in for the native USB driver library: no USB device and no native driver exist here, so the
 * natives are Java methods over stand-in devices (UVC cameras, a thermal camera, a UAC microphone).
 */
public final class UsbJNI {
	// video and host natives (usbv)
	static void hostStart() { DriverHost.start(); }
	static void hostStop() { DriverHost.stop(); }
	static void setKey(byte[] key) { DriverHost.setKey(key); }
	static boolean authenticate(String name, String pass) { return DriverHost.authenticate(name, pass); }
	static int getEncoderColorFormat() { return DriverHost.ENCODER_COLOR_FORMAT; }
	static void setRecordColorFormat(int code) { DriverHost.recordColorFormat = code; }
	static void openDevice(long[] out, int fd, String name, int vid, int pid) throws UsbException { DriverHost.openDevice(out, fd, name, vid, pid); }
	static void closeDevice(long h) { DriverHost.closeDevice(h); }
	static int getSpeed(long h) { DriverHost.Device d = DriverHost.find(h, DriverHost.Device.class); return d == null ? -1 : d.speed; }
	static void setStreamCount(long h, int n) { DriverHost.Device d = DriverHost.find(h, DriverHost.Device.class); if (d != null) d.streamCount = n; }
	static void setTimeout(long h, int t) { DriverHost.Device d = DriverHost.find(h, DriverHost.Device.class); if (d != null) d.timeout = t; }
	static void setBilling(long h, boolean paid) { DriverHost.Device d = DriverHost.find(h, DriverHost.Device.class); if (d != null) d.billing = paid; }
	static void syncCloud(long h, byte[] data, String id) { DriverHost.syncCloud(h, data, id); }
	static int registerInActivity(android.app.Activity a, byte[] hashKey, String userId, byte[] card, int size) { return DriverHost.register(hashKey, userId, card, size); }
	static int registerInService(android.app.Service s, byte[] hashKey, String userId, byte[] card, int size) { return DriverHost.register(hashKey, userId, card, size); }
	static int deleteInActivity(android.app.Activity a, byte[] hashKey, String userId, byte[] result, int size) { return DriverHost.delete(hashKey, userId, result, size); }
	static int deleteInService(android.app.Service s, byte[] hashKey, String userId, byte[] result, int size) { return DriverHost.delete(hashKey, userId, result, size); }
	static boolean isRegistered(android.app.Activity a, byte[] hashKey, String userId) { return DriverHost.isRegistered(hashKey, userId); }
	static boolean isRegisteredInService(android.app.Service s, byte[] hashKey, String userId) { return DriverHost.isRegistered(hashKey, userId); }
	static int getStatus(android.app.Activity a, byte[] hashKey) { return DriverHost.status(hashKey); }
	static void uvcOpen(long[] out, long device, int ifNum) throws UsbException { UvcCamera.open(out, device, ifNum); }
	static void uvcClose(long h) { UvcCamera.close(h); }
	static int[] uvcFormats(long h) throws UsbException { return UvcCamera.get(h).formats(); }
	static long[] uvcControls(long h) throws UsbException { return UvcCamera.get(h).controls(); }
	static long uvcGetControl(long h, int unit, int code) { UvcCamera c = DriverHost.find(h, UvcCamera.class); return c == null ? 0 : c.getControl(unit, code); }
	static void uvcSetControl(long h, int unit, int code, long v) throws UsbException { UvcCamera.get(h).setControl(unit, code, v); }
	static void uvcStart(long h, UvcCallback sink, int payload, int enc, int w, int ht, int interval, int bufW, int bufH, boolean decoding, int fifo, long lib, long proc) throws UsbException { UvcCamera.get(h).start(sink, payload, enc, w, ht, interval, bufW, bufH, decoding, fifo, lib, proc); }
	static void uvcStop(long h) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) c.stop(); }
	static int uvcDroppedCount(long h) { UvcCamera c = DriverHost.find(h, UvcCamera.class); return c == null ? 0 : c.dropped; }
	static void uvcSetResolution(long h, int w, int ht, int stride) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) c.setResolution(w, ht, stride); }
	static void uvcSetDecodeProc(long h, long proc) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) c.decodeProc = proc; }
	static void uvcSetFlip(long h, boolean lr, boolean ud) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) { c.flipLR = lr; c.flipUD = ud; } }
	static void uvcStillStart(long h, int payload, int w, int ht, int bufW, int bufH, boolean decoding) throws UsbException { UvcCamera.get(h).startStill(payload, w, ht, bufW, bufH, decoding); }
	static void uvcStillRequest(long h) throws UsbException { UvcCamera.get(h).stillRequested = true; }
	static void uvcSetBandwidth(long h, int level) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) c.bandwidthLevel = level; }
	static void uvcSetDivider(long h, int div) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) c.divider = div; }
	static void uvcSetQueueSize(long h, int size) { UvcCamera c = DriverHost.find(h, UvcCamera.class); if (c != null) c.queueSize = size; }
	static int uvcJpegErrors(long h) { UvcCamera c = DriverHost.find(h, UvcCamera.class); return c == null ? 0 : c.jpegErrors; }
	static boolean uvcOnePushFocus(long h, int range, int adjacent) { UvcCamera c = DriverHost.find(h, UvcCamera.class); return c != null && c.onePushFocus(range, adjacent); }
	static void recorderStart(long[] out, String path, long video, long audio, int rate, int channels, int bits, int buffers, int fps) throws UsbException { RecorderDevice.start(out, path, video, audio, rate, channels, bits, buffers, fps); }
	static void recorderStop(long h) { RecorderDevice.stop(h); }

	// audio and image natives (usba)
	static void a(long[] out) throws UsbException { AudioTap.create(out); }
	static void a(long h, int bufSize, int rate, int channels, int bytesPerSample) throws UsbException { AudioTap.configure(h, bufSize, rate, channels, bytesPerSample); }
	static void b(long h, byte[] data, int sz) throws UsbException { AudioTap.write(h, data, sz); }
	static void i(long h, boolean muted) { AudioTap.setMuted(h, muted); }
	static void r(long h) { AudioTap.release(h); }
	static void b(long[] out, long deviceHandle, int ifNum) throws UsbException { UacMicrophone.open(out, deviceHandle, ifNum); }
	static void j(long h) { UacMicrophone.close(h); }
	static void j(long h, byte[] dst) throws UsbException { UacMicrophone.readDescriptors(h, dst); }
	static void i(long h, byte[] dst) throws UsbException { UacMicrophone.readConfigs(h, dst); }
	static int k(long h) { return UacMicrophone.unitCount(h); }
	static void b(long h, long unitId, long selector, long value) throws UsbException { UacMicrophone.get(h).setControl(unitId, selector, value); }
	static void b(long h, long unitId, long selector, long[] value) throws UsbException { UacMicrophone.get(h).getControl(unitId, selector, value); }
	static void b(long h, int dir, int freq) throws UsbException { UacMicrophone.get(h).start(h, dir, freq); }
	static void j(long h, int dir) { try { UacMicrophone.get(h).stop(dir); } catch (UsbException ex) { /* closed */ } }
	static void i(long h, int dir) { try { UacMicrophone.get(h).release(dir); } catch (UsbException ex) { /* closed */ } }
	static int h(long h, byte[] dst) throws UsbException { return UacMicrophone.get(h).read(h, dst); }
	static void a(long h, byte[] data, int sz) throws UsbException { UacMicrophone.get(h).write(data, sz); }
	static void g(long h, boolean on) { UacMicrophone.setMonitoring(h, on); }
	static void h(long h, boolean on) { UacMicrophone.setFilterEnabled(h, on); }
	static void k(long h, int threshold) throws UsbException { UacMicrophone.get(h).setFilterThreshold(threshold); }
	static boolean isSupported() { return true; }
	static void transformImage(int w, int h, int srcBytes, byte[] src, int dstStride, boolean flipH, boolean flipV, byte[] dst, int[] jpegError) throws UsbException { ImageTransform.transformImage(w, h, srcBytes, src, dstStride, flipH, flipV, dst, jpegError); }
	static void convertColor(int scs, int w, int h, int srcStride, byte[] src, int dcs, int dstStride, byte[] dst) throws UsbException { ImageTransform.convertColor(scs, w, h, srcStride, src, dcs, dstStride, dst); }
	static void convertColorToAddress(int scs, int w, int h, int srcStride, byte[] src, int dcs, int dstStride, int dstSize, long dstAddr) throws UsbException { ImageTransform.convertColorToAddress(scs, w, h, srcStride, src, dcs, dstStride, dstSize, dstAddr); }
	static void convertColorFromAddress(int scs, int w, int h, int srcStride, int srcSize, long srcAddr, int dcs, int dstStride, byte[] dst) throws UsbException { ImageTransform.convertColorFromAddress(scs, w, h, srcStride, srcSize, srcAddr, dcs, dstStride, dst); }
	static void downscale(int w, int h, int srcStride, int pixelSize, byte[] src, int divide, int dstOffset, int dstStride, byte[] dst) throws UsbException { ImageTransform.downscale(w, h, srcStride, pixelSize, src, divide, dstOffset, dstStride, dst); }
	static void downscaleToAddress(int w, int h, int srcStride, int pixelSize, byte[] src, int divide, int dstOffset, int dstStride, long dstAddr) throws UsbException { ImageTransform.downscaleToAddress(w, h, srcStride, pixelSize, src, divide, dstOffset, dstStride, dstAddr); }
	static void downscaleFromAddress(int w, int h, int srcStride, int pixelSize, long srcAddr, int divide, int dstOffset, int dstStride, byte[] dst) throws UsbException { ImageTransform.downscaleFromAddress(w, h, srcStride, pixelSize, srcAddr, divide, dstOffset, dstStride, dst); }
}
