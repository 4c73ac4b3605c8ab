package telvezo.mediastream;

import java.io.IOException;

/**
 * <p>
 * This class provides a process of sending the Motion JPEG stream to the server.
 * </p>
 * <p>
 * This is sub class of SenderStream.
 * </p>
 */
public class MjpegStream extends SenderStream {
  /* options */
	/** Motion JPEG videoFormat configuration */
	private VideoFormat format;

	/** Motion JPEG frame header buffer */
	private byte[] frameHeader;

	MjpegStream(MediaSession client, VideoFormat format, int maxFrameSize, int queueSize) {
	  super(client, maxFrameSize, queueSize, 30);
		this.format = format;

    /*    +--+--+--+--+--+--+--+--+ +--+--+--+--+
     *    |  TIME STAMP           | | DATA SIZE |
     *    +--+--+--+--+--+--+--+--+ +--+--+--+--+
     *    |--------|--------|------------|------|
     *    0        8        12           16
     *    MOTION JPEG frame header has 16 octets.
     *    Time stamp and data size are set it to
     *    the little endian
     */
		frameHeader = new byte[16];
	}

  /**
   * Gets the videoFormat to capture video of source.
   * 
   * @return data format of source.
   */
  public VideoFormat getFormat() {
    return format;
  }

	@Override
	void requestStream() throws IOException, InterruptedException {
		// Sends "VIN MJPEG <width> <height> <frame rate>".
		sendLine("VIN MJPEG " + format.getWidth() + " " + format.getHeight() + " " + format.getFrameRate());
		String r = readLine();
		// The whole reply must be exactly OK; any extra token or trailing CR is rejected.
		if (!r.equals("OK"))
			throw new IOException(r);
	}

	@Override
	byte[] buildHeader(StreamConnection.Frame frame) {
		int sz = frame.getLength();
		long ts = frame.getTimestamp();
		// Java is big endian but Motion JPEG header is little endian

		frameHeader[0] = (byte) (ts & 0xff);
		frameHeader[1] = (byte) ((ts >> 8) & 0xff);
		frameHeader[2] = (byte) ((ts >> 16) & 0xff);
		frameHeader[3] = (byte) ((ts >> 24) & 0xff);
		frameHeader[4] = (byte) ((ts >> 32) & 0xff);
		frameHeader[5] = (byte) ((ts >> 40) & 0xff);
		frameHeader[6] = (byte) ((ts >> 48) & 0xff);
		frameHeader[7] = (byte) ((ts >> 56) & 0xff);
		// Size goes into bytes 8 to 11; for example, 0x1234 gives 34 12 00 00. Bytes 12 to 15 are
		// never written and stay zero.
		frameHeader[8] = (byte) (sz & 0xff);
		frameHeader[9] = (byte) ((sz >> 8) & 0xff);
		frameHeader[10] = (byte) ((sz >> 16) & 0xff);
		frameHeader[11] = (byte) ((sz >> 24) & 0xff);

		return frameHeader;
	}
}
