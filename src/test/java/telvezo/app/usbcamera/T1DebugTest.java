package telvezo.app.usbcamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class T1DebugTest {
	void run(String n) throws Exception {
		ShadowLog.stream = System.out;
		AppStart app = new AppStart();
		long t = System.currentTimeMillis();
		System.out.println("=== " + n + " start");
		app.start("camera1");
		System.out.println("=== started " + (System.currentTimeMillis() - t));
		for (int i = 0; i < 10; i++) {
			app.idle(300);
			System.out.println("=== " + (System.currentTimeMillis() - t) + " " + app.visibleMenu());
		}
		app.stop();
		System.out.println("=== stopped " + (System.currentTimeMillis() - t));
	}
	@Test public void a() throws Exception { run("a"); }
	@Test public void b() throws Exception { run("b"); }
	@Test public void c() throws Exception { run("c"); }
}
