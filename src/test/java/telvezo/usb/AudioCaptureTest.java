/*
 * Starts an AudioCapture with its alternative source switched on, and uses a Robolectric shadow of
 * AudioRecord to record the audio source of every AudioRecord whose native start runs. The test
 * waits for the first captured buffer, stops the capture, and then expects exactly one start, made
 * for VOICE_RECOGNITION. The shadow extends AppStart.HostMic and calls its native_start, so the
 * parent's start behaviour still runs.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import telvezo.app.usbcamera.AppStart;

/** AudioCapture over the host mic, with the source each started AudioRecord was made for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCaptureTest.SourceSpy.class)
public class AudioCaptureTest {
	/**
	 * The list is static so the shadow can reach it, and copy-on-write so the shadow can add while
	 * the test thread reads. It is never cleared, so the final equality holds only if this was the
	 * only start.
	 */
	static final List<Integer> started = new CopyOnWriteArrayList<Integer>();

	@Implements(AudioRecord.class)
	public static class SourceSpy extends AppStart.HostMic {
		@RealObject
		private AudioRecord rec;

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			started.add(rec.getAudioSource());
			return super.native_start(syncEvent, sessionId);
		}
	}

	@Test
	public void altSourceRecordsFromVoiceRecognition() throws Exception {
		AudioCapture capture = new AudioCapture();
		capture.setUseAltSource(true);
		final CountDownLatch data = new CountDownLatch(1);
		capture.start(8000, 1, 2, new AudioCapture.CaptureListener() {
			public void onData(AudioCapture.AudioBuffer buf) {
				data.countDown();
			}

			public void onError(Throwable ex) {
			}
		});
		// onError is empty, so a capture error shows here only as the five-second wait running
		// out.
		assertTrue(data.await(5, TimeUnit.SECONDS));
		capture.stop();
		assertEquals(List.of(MediaRecorder.AudioSource.VOICE_RECOGNITION), started);
	}
}
