/*
 * Estimates frames per second from calls to tick, recomputing the rate and its one-decimal text
 * once per sample; reset clears the start time so the next tick begins a new sample.
 */
package telvezo.app.usbcamera;

public class FpsCounter {
	private static final int FRAMES_PER_SAMPLE = 15;

	private int frameCount;
	private long lastTimeMillis;
	private float fps;
	private String fpsText;
	
	FpsCounter() {
		fpsText = "-.-";
	}
	
	public void reset() {
		frameCount = 0;
		lastTimeMillis = 0;
	}
	
	public void tick() {
		if (lastTimeMillis == 0) {
			lastTimeMillis = System.currentTimeMillis();
		} else if (frameCount++ == FRAMES_PER_SAMPLE) {
			long now = System.currentTimeMillis();			
			
			/* frames per second over the sampled interval */
			fps = now == lastTimeMillis ? 0 : ((float) frameCount / (float) (now - lastTimeMillis)) * 1000;

			fpsText = String.format("%3.1f", fps);
			
			frameCount = 0;
			lastTimeMillis = System.currentTimeMillis();
		}
	}
	
	public String getFpsText() {
		return fpsText;
	}
	
	public float getFps() {
		return fps;
	}
}
