/*
 * Unit tests of FrameQueue and FpsCounter, run without Robolectric. The queue must copy each added
 * frame, keep insertion order and stop accepting at 400 frames. The counter must give a rate only
 * once sixteen ticks have followed the first one.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the delayed view and the frame-rate display rest on: FrameQueue and FpsCounter. */
public class FrameRulesTest {

	@Test
	public void frameQueueKeepsCopiesInOrderAndDropsWhenFull() throws Exception {
		FrameQueue queue = new FrameQueue();
		assertNull(queue.pollFrame());
		byte[] buffer = { 1, 2, 3, 4 };
		// Only the first 3 bytes are taken, and changing the buffer afterwards must not reach the
		// queued copy.
		queue.addFrame(buffer, 3, 100);
		buffer[0] = 9; // the camera reuses its buffer
		// 409 more frames make 410 in all. The count ends at 400, so the frames stamped 100 to 499
		// are kept in order and the last 10 are dropped.
		for (int i = 1; i < 410; i++) {
			queue.addFrame(buffer, 1, 100 + i);
		}
		FrameQueue.Frame first = queue.pollFrame();
		assertArrayEquals(new byte[] { 1, 2, 3 }, first.getData());
		assertEquals(3, first.getSize());
		assertEquals(100, first.getTimestamp());
		int count = 1;
		for (FrameQueue.Frame f; (f = queue.pollFrame()) != null; count++) {
			assertEquals(100 + count, f.getTimestamp());
		}
		assertEquals(400, count);
	}

	@Test
	public void fpsCounterMeasuresEachSixteenFramesAfterTheFirst() throws Exception {
		FpsCounter counter = new FpsCounter();
		long start = System.currentTimeMillis();
		counter.tick();
		Thread.sleep(100);
		for (int i = 0; i < 15; i++) {
			counter.tick();
		}
		assertEquals("-.-", counter.getFpsText());
		counter.tick();
		float fps = counter.getFps();
		// The 16 ticks after the first span at least the 100 ms sleep (95 allows for timer slack),
		// so fps is at most 16000/95. It is at least 16 frames over the whole elapsed time.
		assertTrue(fps + " fps", fps <= 16000f / 95 && fps >= 16000f / (System.currentTimeMillis() - start));
		assertEquals(String.format("%3.1f", fps), counter.getFpsText());
		counter.reset();
		counter.tick(); // the first tick after a reset only starts the clock again
		for (int i = 0; i < 15; i++) {
			counter.tick();
		}
		// After the reset only 15 ticks follow the restarting one, so no new measurement is taken
		// and the old fps stays.
		assertEquals(fps, counter.getFps(), 0);
	}
}
