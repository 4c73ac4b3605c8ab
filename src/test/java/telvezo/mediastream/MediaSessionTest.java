/*
 * Runs a MediaSession against a LiveServer thread on a free loopback port and checks the
 * handshake, the data flowing each way, and failures. The streams are created on the session
 * before connect. The server writes received video frames and microphone audio into a temporary
 * folder, and plays back a WAV file and a text file. Session errors reported after connect are
 * collected in a list, which must stay empty. tearDown disconnects first and then closes the
 * server.
 */
package telvezo.mediastream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvezo.stub.LiveServer;

/** MediaSession against the live server stand-in on a free loopback port. */
public class MediaSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LiveServer server;
	private final List<Exception> errors = new CopyOnWriteArrayList<>();
	/**
	 * The error list is thread-safe because errors are reported on the session's threads, not the
	 * test thread.
	 */
	private final MediaSession session = new MediaSession(errors::add);

	@After
	public void tearDown() throws IOException {
		session.disconnect();
		if (server != null)
			server.close();
	}

	@Test
	public void streamsVideoAndAudioBothWaysAndText() throws Exception {
		// 3200 bytes are 1600 16-bit samples, a fifth of a second at 8 kHz mono; the WAV the
		// server plays carries these bytes.
		byte[] pcmOut = new byte[3200];
		for (int i = 0; i < pcmOut.length; i++)
			pcmOut[i] = (byte) (i * 7);
		File text = tmp.newFile("meta.txt");
		Files.write(text.toPath(), "hello\nw\u00e9lt".getBytes(StandardCharsets.UTF_8));
		// The WAV and the text file are what the server sends back; out is where it writes what it
		// receives.
		File out = startServer(wav(1, 16, 8000, pcmOut), text);

		MjpegStream video = session.createVideoStream(new VideoFormat(320, 240, 333333), 1024, 2);
		AudioInputChannel mic = session.createAudioInput(new AudioFormat(1, 2, 8000), 1024, 2);
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		// The speaker callback runs on another thread, so writes to heard and the later read are
		// both done under its lock.
		AudioOutputChannel speaker = session.createAudioOutput(4096, 4, new FrameCallback() {
			public void onStart() {}
			public void onFrame(byte[] data, int length, long timestamp, byte[] payload) {
				synchronized (heard) {
					heard.write(data, 0, length);
				}
			}
			public void onStop() {}
		});
		List<String> texts = new CopyOnWriteArrayList<>();
		session.createControlStream(256, 2, new TextFrameListener() {
			public void onStart() {}
			public void onStop() {}
			public void onText(String t) {
				texts.add(t);
			}
		});
		session.connect("127.0.0.1", server.getPort(), 3, null);

		// The speaker's format is taken from the server's WAV header, here mono 16-bit at 8000 Hz.
		assertTrue(session.getSessionId().startsWith("S"));
		assertEquals(1, speaker.getChannels());
		assertEquals(2, speaker.getBytesPerSample());
		assertEquals(8000, speaker.getSampleRate());
		// Data is enqueued only after both sending streams are open.
		waitFor(() -> video.isOpen() && mic.isOpen());
		byte[][] frames = { "first jpeg".getBytes(), new byte[1000] };
		for (int i = 0; i < frames.length; i++) {
			video.enqueueData(frames[i], frames[i].length);
			int n = i + 1;
			// The server numbers frame files from 000001; waiting on the file length keeps a
			// half-written file from being read.
			waitFor(() -> new File(out, String.format("%06d.jpg", n)).length() == frames[n - 1].length);
			assertArrayEquals(frames[i], Files.readAllBytes(new File(out, String.format("%06d.jpg", n)).toPath()));
		}
		// Only the first 800 bytes are enqueued, so the server's file must stop at exactly 800.
		mic.enqueueData(pcmOut, 800);
		File pcmIn = new File(out, "audio-in.pcm");
		waitFor(() -> pcmIn.length() == 800);
		assertArrayEquals(java.util.Arrays.copyOf(pcmOut, 800), Files.readAllBytes(pcmIn.toPath()));
		waitFor(() -> heard.size() == pcmOut.length && texts.size() == 2);
		synchronized (heard) {
			assertArrayEquals(pcmOut, heard.toByteArray());
		}
		assertEquals(List.of("hello", "w\u00e9lt"), texts);
		assertTrue(errors.isEmpty());

		// After disconnect the streams are closed and the session id is cleared.
		session.disconnect();
		assertFalse(video.isOpen());
		assertEquals(null, session.getSessionId());
	}

	@Test
	public void refusedHandshakeFailsConnectWithTheReply() throws Exception {
		startServer(null, null);
		// A width of 0 makes the server refuse the handshake.
		session.createVideoStream(new VideoFormat(0, 240, 333333), 1024, 2);
		// The server's reply arrives as the message of the IOException's cause.
		assertEquals("NG FORMAT", connectError());
	}

	@Test
	public void audioOutputReplyIsChecked() throws Exception {
		// Each WAV has one bad field (3 channels, 24 bits or 4000 Hz); the session rejects the
		// reply and names that field.
		int[][] formats = { { 3, 16, 8000 }, { 1, 24, 8000 }, { 2, 8, 4000 } };
		String[] expected = { "CHANNELS", "BITCOUNT", "FREQ" };
		for (int i = 0; i < formats.length; i++) {
			startServer(wav(formats[i][0], formats[i][1], formats[i][2], new byte[4]), null);
			session.createVideoStream(new VideoFormat(320, 240, 333333), 1024, 2);
			session.createAudioOutput(1024, 2, null);
			assertEquals(expected[i], connectError());
			// Each round gets its own server and port; tearDown closes only the last.
			server.close();
		}
	}

	@Test
	public void connectsAgainAfterAFailureWithoutDisconnect() throws Exception {
		startServer(null, null);
		session.createVideoStream(new VideoFormat(0, 240, 333333), 1024, 2);
		// The first connect fails on the refused format and disconnect is never called.
		try {
			session.connect("127.0.0.1", server.getPort(), 0, null);
			fail("connected");
		} catch (IOException expected) {
		}
		// A stream with a valid format is created again before the second connect.
		session.createVideoStream(new VideoFormat(320, 240, 333333), 1024, 2);
		session.connect("127.0.0.1", server.getPort(), 0, null);
		assertTrue(session.isConnected());
	}

	@Test
	public void watchdogKeepsTheSignalsOfFramesSentBackToBack() throws Exception {
		MjpegStream video = session.createVideoStream(new VideoFormat(320, 240, 333333), 1024, 2);
		// An inner SendWatchdog of the video stream; the constructor argument is the retry count
		// described below.
		SenderStream.SendWatchdog watchdog = video.new SendWatchdog(1);
		watchdog.start();
		watchdog.signalStart();
		// Waits until the watchdog is in its timed wait, so the following signals reach a waiting
		// thread.
		while (watchdog.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(1);
		// the first frame's done, then a second frame sent whole at once
		watchdog.signalDone();
		watchdog.signalStart();
		watchdog.signalDone();
		// with one-second waits and 1 retry, a lost done times out in 2 s
		Thread.sleep(3000);
		watchdog.interrupt();
		assertFalse(video.isTimedOut());
	}

	private String connectError() throws Exception {
		try {
			session.connect("127.0.0.1", server.getPort(), 0, null);
		} catch (IOException e) {
			// as the app does after a failed connect, so the session can connect again
			session.disconnect();
			return e.getCause().getMessage();
		}
		fail("connected");
		return null;
	}

	private File startServer(File wav, File text) throws IOException {
		File out = tmp.newFolder();
		// Port 0 lets the server take a free port, which getPort reports.
		server = new LiveServer(0, out, wav, text);
		Thread t = new Thread(server);
		// A daemon thread does not keep the JVM running if a server is left open.
		t.setDaemon(true);
		t.start();
		return out;
	}

	private File wav(int channels, int bits, int rate, byte[] pcm) throws IOException {
		// A 44-byte PCM WAV header comes before the data, in little-endian order.
		ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16);
		// Format 1 is PCM; the byte rate for mono 16-bit at 8000 Hz is 8000 * 1 * 16 / 8 = 16000.
		b.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * bits / 8);
		b.putShort((short) (channels * bits / 8)).putShort((short) bits);
		b.put("data".getBytes()).putInt(pcm.length).put(pcm);
		File f = tmp.newFile();
		Files.write(f.toPath(), b.array());
		return f;
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls up to 500 times 10 ms, about 5 s, and then asserts, so a timeout fails the test.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(cond.getAsBoolean());
	}
}
