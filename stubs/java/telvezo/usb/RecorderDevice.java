package telvezo.usb;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native recorder of the USB driver library (no media encoder here). It writes what
 * it records into the output file as chunks: the magic "UVCREC1\n", then chunks of a tag byte ('H'
 * header text, 'V' frame, 'A' PCM), a 4-byte big-endian length, an 8-byte big-endian time in
 * microseconds since the start, and the data. Frames are the stream's payload (JPEG, or YUY2
 * converted to the colour format set on the host: YUV420P, YUV420SP (NV12) or YVU420SP (NV21); raw
 * USER_UE temperatures as they come); PCM is what the sound source captured (AudioTap).
 */
final class RecorderDevice {

	/** A frame waiting to be written, with its time in microseconds since the start. */
	private static final class Frame {
		final long micros;
		final byte[] data;

		Frame(long micros, byte[] data) {
			this.micros = micros;
			this.data = data;
		}
	}

	private final UvcCamera camera;
	private final long audioHandle;
	private final DataOutputStream out;
	private final ArrayBlockingQueue<Frame> frames;
	private final long startNanos = System.nanoTime();
	private final long minFrameMicros;
	private final int colorFormat = DriverHost.recordColorFormat;
	private final Thread writer;
	private volatile boolean running = true;
	private long lastFrameMicros = Long.MIN_VALUE;

	private RecorderDevice(UvcCamera camera, long audioHandle, String path, int buffers, int fps) throws IOException {
		this.camera = camera;
		this.audioHandle = audioHandle;
		minFrameMicros = fps > 0 ? 1000000L / fps : 0;
		frames = new ArrayBlockingQueue<Frame>(buffers);
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		out.write("UVCREC1\n".getBytes(StandardCharsets.US_ASCII));
		writer = new Thread(this::write, "uvc-recorder");
		writer.setDaemon(true);
	}

	static void start(long[] handles, String path, long video, long audio, int rate, int channels, int bits,
			int buffers, int fps) throws UsbException {
		final UvcCamera cam = UvcCamera.get(video);
		final int[] f = cam.currentFormat();
		if (f == null)
			throw new UsbException(ErrorCode.STREAMING_NOT_STARTED);
		if (cam.recorder != null)
			throw new UsbException(ErrorCode.RECORDING_STARTED);
		final RecorderDevice rec;
		try {
			rec = new RecorderDevice(cam, audio, path, buffers, fps);
			final String header = "payload=" + (f[0] == 0 ? "MJPEG" : "UNCOMPRESSED") + " encode=" + f[1] + " width="
					+ f[2] + " height=" + f[3] + " interval=" + f[4] + " color=" + rec.colorFormat + " audio=" + rate + "/"
					+ channels + "/" + bits;
			rec.chunk('H', header.getBytes(StandardCharsets.US_ASCII), 0);
		} catch (IOException ex) {
			throw new UsbException(ErrorCode.ERROR_FILEIO, ex);
		}
		handles[0] = DriverHost.register(rec);
		cam.recorder = rec;
		AudioTap.skip(audio);
		rec.writer.start();
	}

	static void stop(long h) {
		final RecorderDevice rec = DriverHost.find(h, RecorderDevice.class);
		DriverHost.release(h);
		if (rec == null)
			return;
		if (rec.camera.recorder == rec)
			rec.camera.recorder = null;
		rec.running = false;
		try {
			rec.writer.join(5000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/** Called by the camera thread with each payload; dropped when all buffers are full. */
	void video(byte[] payload, int len) {
		final long t = micros();
		if (minFrameMicros > 0 && lastFrameMicros != Long.MIN_VALUE && t - lastFrameMicros < minFrameMicros)
			return;
		final int[] f = camera.currentFormat();
		final byte[] data = f[1] == 1 ? to420(payload, f[2], f[3]) : Arrays.copyOf(payload, len);
		if (frames.offer(new Frame(t, data)))
			lastFrameMicros = t;
	}

	private long micros() {
		return (System.nanoTime() - startNanos) / 1000;
	}

	/** YUY2 to the planar or semi-planar 4:2:0 layout of the colour format (1 P, 2 SP, 3 VU). */
	private byte[] to420(byte[] yuy2, int w, int h) {
		final byte[] o = new byte[w * h * 3 / 2];
		final int ySize = w * h;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				o[y * w + x] = yuy2[(y * w + x) * 2];
		for (int y = 0; y < h; y += 2)
			for (int x = 0; x < w; x += 2) {
				final int s = (y * w + x) * 2, c = (y / 2) * (w / 2) + x / 2;
				final byte u = yuy2[s + 1], v = yuy2[s + 3];
				if (colorFormat == 1) {
					o[ySize + c] = u;
					o[ySize + ySize / 4 + c] = v;
				} else {
					o[ySize + c * 2] = colorFormat == 3 ? v : u;
					o[ySize + c * 2 + 1] = colorFormat == 3 ? u : v;
				}
			}
		return o;
	}

	private void chunk(char tag, byte[] data, long micros) throws IOException {
		out.writeByte(tag);
		out.writeInt(data.length);
		out.writeLong(micros);
		out.write(data);
	}

	private void write() {
		final byte[] pcm = new byte[16384];
		try {
			while (running || !frames.isEmpty()) {
				final Frame frame = frames.poll(20, TimeUnit.MILLISECONDS);
				if (frame != null)
					chunk('V', frame.data, frame.micros);
				int n;
				while (audioHandle != 0 && (n = AudioTap.read(audioHandle, pcm, 0, pcm.length)) > 0)
					chunk('A', Arrays.copyOf(pcm, n), micros());
			}
		} catch (IOException ex) {
			// The file can't be written: recording ends here.
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
				// Already failed.
			}
		}
	}
}
