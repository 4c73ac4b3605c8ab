package telvezo.mediastream;

import java.io.IOException;

/**
 * <p>
 * This class provides a process of receiving one Meta stream from the server.
 * </p>
 * <p>
 * This is sub class of ReceiverStream.
 * </p>
 */
public class MetaSource extends ReceiverStream {
  
  /**
   * Five bytes per frame header: a 4-byte little-endian payload size followed by one meta byte.
   */
  private byte[] metaBuffer = new byte[9 - 4];

  /**
	 * Constructs a Meta stream.
	 * 
	 * @param client
	 *            session of this stream.
	 * @param maxFrameSize
	 *            the maximum length of frame size.
	 * @param queueSize
	 *            the number of frame buffers.
	 * @param callback
	 *            callback which notifies of the receiving data.
	 */
	MetaSource(MediaSession client, int maxFrameSize, int queueSize, TextFrameListener callback) {
		super(client, maxFrameSize, queueSize, callback);
	}

	@Override
	void requestStream() throws IOException, InterruptedException {
		sendLine("MOUT");
		String r = readLine();
		ReplyTokenizer tk = new ReplyTokenizer(r);
		String t = tk.nextToken();
		if (t == null || !t.equals("OK"))
			throw new IOException(r);
	}

	@Override
	byte[] readFrame(final int[] payloadSz, final long[] timestamp) throws IOException {
		readFully(metaBuffer, metaBuffer.length);
		// payload size is little endian
		payloadSz[0] = (metaBuffer[0] & 0xff) | (metaBuffer[1] & 0xff) << 8 | (metaBuffer[2] & 0xff) << 16 | (metaBuffer[3] & 0xff) << 24;
		// A new one-byte array is returned on each call, so later reads do not overwrite it.
		byte[] meta = { metaBuffer[4] };
		return meta;
	}

}
