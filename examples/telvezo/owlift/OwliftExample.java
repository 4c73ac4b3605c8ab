/*
 * A Robolectric test drives the thermal-camera path end to end. It writes a raw frame to a
 * temporary file named by a system property, attaches an ordinary and a thermal USB device,
 * connects, and picks the thermal one by device name. It then streams frames, converts only the
 * first, and probes three points in it. Finally it magnifies the image, records with a fed
 * microphone, and shuts down. The order is required: the property precedes attaching and
 * connecting, and the probes read the buffers only after the latch shows that conversion and table
 * fill are done.
 */
package telvezo.owlift;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import telvezo.UsbHostDevices;

/**
 * The OWLIFT library with the stand-in thermal camera attached (Robolectric hosts it): connect,
 * read the header, stream a raw frame the example gives the camera, convert it into RGB565 and a
 * temperature table, magnify it, record with the frame rate set, capture the host microphone.
 * Run by `mvn test -Dtest=OwliftExample` (no default surefire pattern picks it up).
 */
@RunWith(RobolectricTestRunner.class)
public class OwliftExample {
	/**
	 * Raw frames are 64 rows high, but only the top 60 are image rows; both layouts are 80 pixels
	 * wide at 2 bytes a pixel.
	 */
	private static final int W = 80, H = 60, RAW_H = 64;
	/**
	 * (0,0) lies in band 0, (40,30) in band 5 and (60,20) is the hot pixel.
	 */
	private static final int[][] POINTS = { { 0, 0 }, { 40, 30 }, { 60, 20 } };

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the frame the camera sends: 293 K, warmer in bands of 8 columns, a hot spot at (60, 20)
		byte[] raw = new byte[W * RAW_H * 2];
		for (int y = 0; y < RAW_H; y++)
			for (int x = 0; x < W; x++) {
				// Values are hundredths of a kelvin: each band of 8 columns adds 1 K, so column 40
				// gives 29800 (298 K), and the hot pixel is 32315, 323.15 K.
				int t = (x == 60 && y == 20) ? 32315 : 29300 + x / 8 * 100;
				// Little-endian 16-bit pixels, row-major with an 80-pixel stride.
				raw[(y * W + x) * 2] = (byte) t;
				raw[(y * W + x) * 2 + 1] = (byte) (t >> 8);
			}
		File frameFile = File.createTempFile("thermal", ".raw");
		Files.write(frameFile.toPath(), raw);
		// Set before the devices are attached and the manager connects.
		System.setProperty("telvezo.stub.thermal.file", frameFile.getPath());
		// An ordinary camera is attached as well, so the selector must match by device name rather
		// than take the first video device.
		UsbHostDevices.attach(context, UsbHostDevices.camera(1));
		final UsbDevice thermal = UsbHostDevices.attach(context, UsbHostDevices.thermal());

		OwliftManager manager = OwliftManager.getInstance(context);
		manager.start();
		OwliftUsbDevice device = manager.connect(new ContextWrapper(context), 1000, new OwliftManager.DeviceSelector() {
			// Returns null when no video device's key equals the name of the thermal UsbDevice
			// attached above.
			public OwliftUsbDevice select(OwliftUsbDevice.DeviceList devices) {
				for (OwliftUsbDevice d : devices.filterVideoDevices())
					if (d.getDeviceKey().equals(thermal.getDeviceName()))
						return d;
				return null;
			}
		});
		int fw = device.getNumStreams();
		StringBuilder serial = new StringBuilder();
		for (int word : device.getStreamInfo())
			serial.append(serial.length() == 0 ? "" : "-").append(String.format("%04x", word));
		// The firmware word prints as high byte dot low byte, e.g. 0x0102 gives 1.2; each
		// stream-info word becomes four hex digits, joined by dashes.
		System.out.println("connected " + device.getDeviceKey() + ": firmware " + (fw >> 8) + "." + (fw & 0xFF)
				+ ", serial " + serial + ", library " + OwliftInfo.getVersion());

		// stream raw frames; the first is converted while the native instance holds it
		final VideoFunction video = (VideoFunction) device.getFunctions().get(0);
		final Converter converter = video.getDecoder();
		// Maps 29300..30300 (293 K to 303 K) onto the colour scale; the hot pixel's 32315 lies
		// above it.
		converter.setRange(29300, 30300);
		final byte[] rgb = new byte[W * H * 2];
		final TempTable table = new TempTable(W, H);
		// Holds the copied first frame for the main thread; once it is set, later frames return at
		// once.
		final byte[][] first = new byte[1][];
		final CountDownLatch converted = new CountDownLatch(1);
		video.start(new VideoFunction.StreamFormat(VideoFunction.PayloadType.UNCOMPRESSED, VideoFunction.PixelFormat.USER_UE,
				W, RAW_H, 1158301), W, RAW_H, false, new VideoFunction.FrameCallback() {
			public void onFrame(VideoFunction.Frame frame) {
				if (first[0] != null)
					return;
				// the image is the first 60 of the 64 rows
				first[0] = Arrays.copyOf(frame.getData(), W * H * 2);
				// Converts into the 16-bit rainbow buffer, which has the same 80x60 size and
				// 2-byte layout as the source; setTempTable follows while the converter still
				// holds this frame.
				converter.convert(W, first[0], W, rgb, rgb.length, OwliftInfo.DecodeType.OWDECODETYPE_RAINBOW_16);
				converter.setTempTable(table);
				// Counted down only after both the conversion and the table fill, so the reads
				// below see finished buffers.
				converted.countDown();
			}

			public void onError(Throwable error) {
				System.out.println("stream error: " + error);
			}
		});
		if (!converted.await(5, TimeUnit.SECONDS))
			throw new IllegalStateException("no frame");
		for (int[] p : POINTS) {
			// The same byte offset serves the raw and the RGB565 buffer because both use 2 bytes
			// per pixel and an 80-pixel stride: (40,30) gives (30*80+40)*2 = 4880.
			int i = (p[1] * W + p[0]) * 2;
			int t = (first[0][i] & 0xFF) | (first[0][i + 1] & 0xFF) << 8;
			int color = (rgb[i] & 0xFF) | (rgb[i + 1] & 0xFF) << 8;
			System.out.printf("(%d,%d): frame %d (1/100 K), table %.1f K, RGB565 %04x%n", p[0], p[1], t,
					table.getTemperature(p[0], p[1]), color);
		}
		// Three times in each direction: 240x180 pixels at 2 bytes each, 86400 bytes.
		byte[] magnified = new byte[W * 3 * H * 3 * 2];
		System.out.println("magnified to 240x180: " + FrameScaler.convertFrame(W, H, W, W * 3, rgb, magnified));

		// record the stream with the host microphone, fed a 440 Hz tone
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long n;

			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				try {
					// 16-bit mono at 16 kHz is 32000 bytes a second, so size bytes take size/32
					// ms; e.g. 3200 bytes sleep 100 ms.
					Thread.sleep(size / 32); // as long as a microphone takes for it
				} catch (InterruptedException e) {
					// Restores the interrupt flag and reports no data read.
					Thread.currentThread().interrupt();
					return 0;
				}
				// n counts samples across calls, so the tone stays continuous; an odd trailing
				// byte is not written but is still counted in the returned size.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000.0));
					buf[offset + i] = (byte) s;
					buf[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		final AtomicInteger buffers = new AtomicInteger(), bytes = new AtomicInteger();
		// Released after three microphone buffers; the result of await is ignored, so the test
		// goes on after 5 s even without them.
		final CountDownLatch heard = new CountDownLatch(3);
		OwliftAudio mic = new OwliftAudio();
		mic.start(16000, 1, 2, new OwliftAudio.AudioListener() {
			public void onData(OwliftAudio.AudioBuffer buf) {
				buffers.incrementAndGet();
				bytes.addAndGet(buf.getSize());
				heard.countDown();
			}

			public void onError(Throwable error) {
				System.out.println("audio error: " + error);
			}
		});
		File movie = File.createTempFile("owlift", ".rec");
		// Frame rate and path are set before start.
		OwliftDevice recorder = new OwliftDevice(video, mic);
		recorder.setFrameRate(5);
		recorder.setPath(movie.getPath());
		recorder.start();
		heard.await(5, TimeUnit.SECONDS);
		// Records for another half second after the third buffer.
		Thread.sleep(500);
		// The recorder stops before its microphone, and the video stream and the manager are shut
		// down after both.
		recorder.stop();
		mic.stopCapture();
		System.out.println("recorded " + movie.length() + " bytes at 5 fps; microphone gave " + buffers.get()
				+ " buffers, " + bytes.get() + " bytes");

		video.stopStream();
		manager.shutdown();
		System.out.println("frames streamed: " + video.getFrameCount());
	}
}
