/*
 * Runs as a Robolectric test, or from main through JUnitCore, which exits with 0 on success and 1
 * on failure. It feeds a hand-built RGB565 picture to colour conversion and downscaling, then
 * registers and deletes a user under a key on an activity. It then attaches a UAC microphone,
 * opens it through UsbLogin, reads and sets its output volume and writes one buffer of silence.
 */
package telvezo.usb;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telvezo.UsbHostDevices;

/**
 * The telvezo.usb calls the app itself doesn't make: UsbUtil colour conversion and downscale,
 * UsbHelper cloud registration, and the output (speaker) volume of a UAC device. It runs in the
 * app's host, Robolectric, with the stand-in microphone attached:
 * java -cp <test classpath> telvezo.usb.UsbExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsbExample {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(UsbExample.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// A 4x2 RGB565 picture (left half white, right half pure red) to gray and to YUV420SP.
		byte[] rgb = new byte[4 * 2 * 2];
		for (int i = 0; i < 8; i++) {
			// 0xffff is white and 0xf800 is pure red in RGB565 (only the five red bits set); i%4<2
			// picks columns 0 and 1 of each 4-pixel row.
			int v = i % 4 < 2 ? 0xffff : 0xf800;
			rgb[2 * i] = (byte) v;
			rgb[2 * i + 1] = (byte) (v >> 8);
		}
		// GRAY8 takes one byte per pixel (8); YUV420SP takes 8 luma bytes plus one interleaved
		// chroma pair for each of the two 2x2 blocks, 4 more.
		byte[] gray = new byte[8], yuv = new byte[8 + 4];
		UsbUtil.convertColor(UsbUtil.ColorConversion.RGB565_TO_GRAY8, 4, 2, 4, rgb, 4, gray);
		UsbUtil.convertColor(UsbUtil.ColorConversion.findConversion(UsbUtil.ColorSpace.RGB565,
				UsbUtil.ColorSpace.YUV420SP), 4, 2, 4, rgb, 4, yuv);
		System.out.println("gray " + Arrays.toString(gray) + "\nYUV420SP " + Arrays.toString(yuv));
		// Halved: each output pixel is the mean of a 2x2 block.
		byte[] half = new byte[2 * 1 * 2];
		// Each 2x2 block holds a single colour, so its mean is that colour: white on the left, red
		// on the right.
		UsbUtil.downscale(4, 2, 4, 2, rgb, 2, 0, 2, half);
		// High byte printed first, so each little-endian pair reads as a 16-bit word.
		System.out.printf("downscaled RGB565 %02X%02X %02X%02X%n", half[1], half[0], half[3], half[2]);

		// Cloud registration of a user on this device.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] key = "example-hash-key".getBytes("UTF-8"), card = new byte[512];
		// The card buffer and its length go in; the int result is printed as returned.
		int sz = UsbHelper.registerInActivity(activity, key, "user1", card, card.length);
		System.out.println("registered: " + sz + ", isRegistered " + UsbHelper.isRegistered(activity, key, "user1")
				+ ", status " + UsbHelper.getStatus(activity, key));
		UsbHelper.deleteInActivity(activity, key, "user1", card, card.length);
		System.out.println("after delete: isRegistered " + UsbHelper.isRegistered(activity, key, "user1"));

		// The speaker volume of a UAC device, then a few writes to its output.
		Context context = activity.getApplicationContext();
		UsbHostDevices.attach(context, UsbHostDevices.microphone());
		UsbLogin host = UsbLogin.open(context);
		host.addMediaType(MediaType.AUDIO);
		host.initialize();
		UsbDevice dev = host.openDevice(activity, 1000, new UsbLogin.DeviceSelector() {
			@Override
			public UsbDevice select(UsbDevice.DeviceList devs) {
				// Takes the first audio device, the microphone attached above.
				return devs.filter(MediaType.AUDIO).get(0);
			}
		});
		// The cast requires the device's first interface to be its audio interface.
		UsbAudioInterface uac = (UsbAudioInterface) dev.getInterfaces().get(0);
		System.out.println("output volume " + uac.getOutputVolume() + "%");
		uac.setOutputVolume(30);
		System.out.println("output volume set to 30: now " + uac.getOutputVolume() + "%");
		UsbAudioInterface.AltSettingFormat out = uac.getOutConfigs().get(0);
		// Output starts at the first output configuration's sample rate, and 1920 zero bytes go
		// out as silence.
		uac.startOutput(out.getSampleRate());
		uac.writeData(new byte[1920], 1920);
		host.close();
	}
}
