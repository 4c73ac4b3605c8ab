// Stand-in for the live streaming server that the app (UsbCameraManager.connectLiveClient, through
// telvezo.mediastream.MediaSession) streams to on port 5701. A plain Java program on the loopback
// interface only. It stores received MJPEG frames as numbered .jpg files and received PCM in
// audio-in.pcm in the output folder, plays a WAV file back to AOUT and a text file to MOUT.
// usage: java telvezo.stub.LiveServer [port] [-out dir] [-wav file.wav] [-text file.txt]
package telvezo.stub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveServer implements Runnable {
	private final ServerSocket server;
	private final File outDir;
	private final Wav wav;
	private final File text;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger sessionCount = new AtomicInteger();
	private final AtomicInteger connCount = new AtomicInteger();
	private final AtomicInteger frameCount = new AtomicInteger();

	/** port 0 takes a free port; wav and text may be null. */
	public LiveServer(int port, File outDir, File wav, File text) throws IOException {
		this.outDir = outDir;
		this.wav = wav == null ? null : readWav(wav);
		this.text = text;
		outDir.mkdirs();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			for (;;) {
				final Socket sock = server.accept();
				final int id = connCount.incrementAndGet();
				Thread t = new Thread(() -> serve(sock, id), "live-conn-" + id);
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			if (!server.isClosed())
				e.printStackTrace();
		}
	}

	private void serve(Socket s, int id) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			// "VCP/100 CON acc - <cam id> <cookie>" or "VCP/100 OPN <session id>"
			String req = readRequest(in);
			String[] t = req.split(" ");
			String reply;
			if (t.length < 2 || !t[0].equals("VCP/100"))
				reply = "NG VERSION";
			else if (t[1].equals("CON") && t.length == 6) {
				String sid = "S" + (1000 + sessionCount.incrementAndGet());
				sessions.add(sid);
				reply = "OK " + sid;
			} else if (t[1].equals("OPN") && t.length == 3)
				reply = sessions.contains(t[2]) ? "OK" : "NG SESSION";
			else
				reply = "NG REQUEST";
			if (!answer(out, id, req, reply))
				return;
			req = readRequest(in);
			t = req.split(" ");
			if (t[0].equals("VIN") && t.length == 5 && t[1].equals("MJPEG")) {
				if (!answer(out, id, req, positive(t, 2, 3) ? "OK" : "NG FORMAT"))
					return;
				receive(in, id, "video");
			} else if (t[0].equals("AIN") && t.length == 5 && t[1].equals("PCM")) {
				boolean ok = (t[2].equals("1") || t[2].equals("2")) && (t[3].equals("8") || t[3].equals("16")) && positive(t, 4, 1);
				if (!answer(out, id, req, ok ? "OK" : "NG FORMAT"))
					return;
				receive(in, id, "audio");
			} else if (req.equals("AOUT")) {
				// Without a WAV file the stream is announced as 8 kHz mono and stays silent.
				Wav w = wav != null ? wav : new Wav(1, 16, 8000, new byte[0]);
				answer(out, id, req, "OK PCM " + w.channels + " " + w.bits + " " + w.rate);
				sendAudio(out, id, w);
				waitEnd(in);
			} else if (req.equals("MOUT")) {
				answer(out, id, req, "OK");
				sendText(out, id);
				waitEnd(in);
			} else
				answer(out, id, req, "NG REQUEST");
		} catch (IOException | InterruptedException e) {
			System.out.println("#" + id + " closed: " + e);
		}
	}

	/** The client ends a request with no terminator, so a request is what arrives before the client waits for the reply. */
	private static String readRequest(InputStream in) throws IOException {
		byte[] buf = new byte[256];
		int n = in.read(buf);
		if (n < 0)
			throw new EOFException("no request");
		while (n < buf.length && in.available() > 0)
			n += in.read(buf, n, Math.min(in.available(), buf.length - n));
		return new String(buf, 0, n, StandardCharsets.ISO_8859_1).trim();
	}

	private static boolean answer(OutputStream out, int id, String req, String reply) throws IOException {
		System.out.println("#" + id + " " + req + " -> " + reply);
		out.write((reply + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		return reply.startsWith("OK");
	}

	private static boolean positive(String[] t, int from, int count) {
		try {
			for (int i = from; i < from + count; i++)
				if (Integer.parseInt(t[i]) <= 0)
					return false;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Video frames: 8-byte timestamp and 4-byte size (little endian) in a 16-byte header, each
	 * stored as a numbered .jpg. Audio frames: 4-byte size in a 16-byte header, appended to
	 * audio-in.pcm.
	 */
	private void receive(DataInputStream in, int id, String kind) throws IOException {
		boolean video = kind.equals("video");
		byte[] header = new byte[16];
		long total = 0;
		try (FileOutputStream pcm = video ? null : new FileOutputStream(new File(outDir, "audio-in.pcm"), true)) {
			for (int n = 1;; n++) {
				try {
					in.readFully(header);
				} catch (EOFException e) {
					System.out.println("#" + id + " " + kind + " ended after " + (n - 1) + " frames, " + total + " bytes");
					return;
				}
				ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				int size = bb.getInt(video ? 8 : 0);
				if (size <= 0 || size > 16 * 1024 * 1024)
					throw new IOException("bad frame size " + size);
				byte[] data = new byte[size];
				in.readFully(data);
				total += size;
				if (video)
					Files.write(new File(outDir, String.format("%06d.jpg", frameCount.incrementAndGet())).toPath(), data);
				else
					pcm.write(data);
				if (n % 10 == 0)
					System.out.println("#" + id + " " + kind + " " + n + " frames, " + total + " bytes"
							+ (video ? ", timestamp " + bb.getLong(0) : ", queue levels " + header[4] + "/" + header[5]));
			}
		}
	}

	/** PCM in frames of a tenth of a second, each with a 16-byte header (size in bytes 0-3), sent in real time. */
	private static void sendAudio(OutputStream out, int id, Wav w) throws IOException, InterruptedException {
		int block = w.channels * w.bits / 8;
		int chunk = Math.max(block, w.rate / 10 * block);
		int n = 0;
		for (int pos = 0; pos < w.pcm.length; pos += chunk) {
			if (n > 0)
				Thread.sleep(100);
			int len = Math.min(chunk, w.pcm.length - pos);
			out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(len).array());
			out.write(w.pcm, pos, len);
			out.flush();
			if (++n % 10 == 0)
				System.out.println("#" + id + " audio out " + n + " frames");
		}
		System.out.println("#" + id + " audio out done, " + n + " frames");
	}

	/** Each non-empty line as UTF-16LE with a 5-byte header: 4-byte size, one meta byte (0). */
	private void sendText(OutputStream out, int id) throws IOException {
		if (text == null)
			return;
		int n = 0;
		for (String line : Files.readAllLines(text.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty())
				continue;
			byte[] b = line.getBytes(StandardCharsets.UTF_16LE);
			out.write(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).array());
			out.write(b);
			if (++n % 10 == 0)
				System.out.println("#" + id + " text " + n + " frames");
		}
		out.flush();
		System.out.println("#" + id + " text done, " + n + " frames");
	}

	private static void waitEnd(InputStream in) throws IOException {
		while (in.read() >= 0) {
		}
	}

	static class Wav {
		final int channels, bits, rate;
		final byte[] pcm;

		Wav(int channels, int bits, int rate, byte[] pcm) {
			this.channels = channels;
			this.bits = bits;
			this.rate = rate;
			this.pcm = pcm;
		}
	}

	static Wav readWav(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
				|| !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
			throw new IOException("not a WAV file: " + f);
		int ch = 0, bits = 0, rate = 0;
		byte[] pcm = null;
		for (int pos = 12; pos + 8 <= b.length;) {
			String chunkId = new String(b, pos, 4, StandardCharsets.US_ASCII);
			int len = bb.getInt(pos + 4), body = pos + 8;
			if (chunkId.equals("fmt ")) {
				if (bb.getShort(body) != 1)
					throw new IOException("not PCM: " + f);
				ch = bb.getShort(body + 2);
				rate = bb.getInt(body + 4);
				bits = bb.getShort(body + 14);
			} else if (chunkId.equals("data"))
				pcm = Arrays.copyOfRange(b, body, Math.min(b.length, body + len));
			pos = body + len + (len & 1);
		}
		if (ch == 0 || pcm == null)
			throw new IOException("no fmt or data chunk: " + f);
		return new Wav(ch, bits, rate, pcm);
	}

	public static void main(String[] args) throws IOException {
		int port = 5701;
		File out = new File("live-out"), wavFile = null, textFile = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-out"))
				out = new File(args[++i]);
			else if (args[i].equals("-wav"))
				wavFile = new File(args[++i]);
			else if (args[i].equals("-text"))
				textFile = new File(args[++i]);
			else
				port = Integer.parseInt(args[i]);
		}
		LiveServer srv = new LiveServer(port, out, wavFile, textFile);
		System.out.println("live server on 127.0.0.1:" + srv.getPort() + ", output " + out.getAbsolutePath());
		srv.run();
	}
}
