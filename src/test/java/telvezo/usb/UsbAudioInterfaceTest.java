/*
 * Before each test, attaches a UAC microphone, opens it through UsbLogin for audio and takes its
 * first interface; after each test, closes the host. The tests check the volume percentages
 * derived from the feature units' dB ranges, the parsed input and output formats, and that a
 * started input delivers buffers until the host releases its devices.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvezo.UsbHostDevices;

/**
 * A UAC microphone opened through UsbLogin as the camera manager opens it. The stand-in's feature
 * units: input volume at 0 dB and output at -5 dB, both of -30..+6 dB in steps of 1 dB (1/256 dB units).
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAudioInterfaceTest {
	private UsbLogin host;
	private UsbAudioInterface uac;

	@Before
	public void open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UsbHostDevices.attach(app, UsbHostDevices.microphone());
		host = UsbLogin.open(app);
		host.addMediaType(MediaType.AUDIO);
		host.initialize();
		// The selector receives the devices found and returns the first audio one; get(0) relies
		// on the microphone attached above.
		UsbDevice dev = host.openDevice(app, 1000, new UsbLogin.DeviceSelector() {
			@Override
			public UsbDevice select(UsbDevice.DeviceList devs) {
				return devs.filter(MediaType.AUDIO).get(0);
			}
		});
		// The cast requires the opened device's first interface to be the audio one.
		uac = (UsbAudioInterface) dev.getInterfaces().get(0);
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void parsesUnitsAndConfigs() throws Exception {
		// Volume controls of the input and output feature units, read at their current values.
		assertEquals(83, uac.getInputVolume());
		assertEquals(69, uac.getOutputVolume());
		List<UsbAudioInterface.AltSettingFormat> in = uac.getInConfigs();
		assertEquals(3, in.size());
		assertEquals(44100, in.get(1).getSampleRate());
		assertEquals(1, in.get(1).getChannelCount());
		assertEquals(2, in.get(1).getBytesPerSample());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, in.get(1).getPcmEncoding());
		assertEquals(2, uac.getOutConfigs().get(0).getChannelCount());
	}

	@Test
	public void volumePercentRules() throws Exception {
		uac.setInputVolume(0);
		assertEquals(0, uac.getInputVolume());
		uac.setInputVolume(100);
		assertEquals(100, uac.getInputVolume());
		// In 1/256 dB units the span is -7680..1536, 9216 wide. 50 % gives -7680 + 4608 = -3072,
		// exactly -12 dB, so it reads back unchanged.
		uac.setInputVolume(50);
		assertEquals(50, uac.getInputVolume());
		// 1 % is -7587.84, rounded toward zero to a whole dB: -7424, read back as 2.7 %, truncated.
		uac.setInputVolume(1);
		assertEquals(2, uac.getInputVolume());
		// 99 % is 1443.84, rounded toward zero to 1280: 97.2 %.
		uac.setInputVolume(99);
		assertEquals(97, uac.getInputVolume());
		// Setting the input volume left the output unit at its 69.
		assertEquals(69, uac.getOutputVolume());
	}

	@Test
	public void capturesUntilStopped() throws Exception {
		final CountDownLatch buffers = new CountDownLatch(3);
		final int[] length = new int[1];
		uac.startInput(44100, new UsbAudioInterface.StreamListener() {
			@Override
			public void onBuffer(UsbAudioInterface.UsbBuffer buf) {
				length[0] = buf.getLength();
				buffers.countDown();
			}

			@Override
			public void onError(Throwable ex) {
				throw new AssertionError(ex);
			}
		});
		assertTrue(uac.isInputActive());
		assertTrue(buffers.await(5, TimeUnit.SECONDS));
		// 20 ms of 16-bit mono.
		assertEquals(44100 / 50 * 2, length[0]);
		// Releasing the host's devices alone ends the input: no stop call on uac comes before the
		// check.
		host.releaseDevices();
		assertTrue(!uac.isInputActive());
	}
}
