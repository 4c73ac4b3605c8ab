/*
 * Buffers copies of incoming frame bytes, with their size and timestamp, in a queue bounded at 400
 * entries; a consumer takes them one at a time with pollFrame, which returns null when the queue
 * is empty.
 */
package telvezo.app.usbcamera;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class FrameQueue {
	private ArrayBlockingQueue<Frame> frames;
	
	public FrameQueue() throws IOException {
	    frames = new ArrayBlockingQueue<Frame>(400);
	}
	
	public void addFrame(byte[] data, int size, long timestamp) {
	    byte[] copy = new byte[size];
	    System.arraycopy(data, 0, copy, 0, size);
	    try {
	    	// When the queue is full, add throws and the catch drops the frame.
	    	frames.add(new Frame(copy, size, timestamp));
	    } catch (Exception e) {
	    }
	}
	
	public Frame pollFrame() {
	    return frames.poll();
	}

	public static class Frame {
		private byte[] data;
		private int size;
		private long timestamp;

		private Frame(byte[] data, int size, long timestamp) {
			this.data = data;
			this.size = size;
			this.timestamp = timestamp;
		}

		public byte[] getData() {
			return data;
		}

		public int getSize() {
			return size;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
}
