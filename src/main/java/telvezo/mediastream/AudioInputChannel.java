/*
 * Sends captured PCM audio to the server as a sender stream. requestStream announces the format on
 * an "AIN PCM" line and needs an exact "OK" reply. After that, each frame goes out behind a
 * 16-byte header holding the payload length, little-endian, plus the fill levels of this stream's
 * queue and of the session's audio output queue.
 */
package telvezo.mediastream;

import java.io.IOException;

public class AudioInputChannel extends SenderStream {
    private AudioFormat format;
    private byte[] headerBuf;

    AudioInputChannel(MediaSession client, AudioFormat format, int maxFrameSize, int queueSize) {
        // The last argument is the idle sleep in milliseconds used by the sender loop when no
        // frame is queued.
        super(client, maxFrameSize, queueSize, 30);
        this.format = format;
        // The header buffer is reused for every frame; bytes 6 to 15 are never written and stay
        // zero.
        this.headerBuf = new byte[16];
    }

    public AudioFormat getFormat() {
        return format;
    }

    @Override
    void requestStream() throws IOException, InterruptedException {
        sendLine("AIN PCM " + format.getChannels() + " " + (format.getSubSampling() * 8) + " " + format.getFrequency());

        String r = readLine();
        if (!r.equals("OK"))
            throw new IOException(r);
    }

    // queue fill level of this stream, scaled to 0..100
    private byte getSendQueueLevel() {
        int c = readyCount();
        // Each ready frame counts as 20, and 5 or more count as 100, so 3 queued frames give 60.
        return (byte)(c <= 5 ? c * 20 : 100);
    }

    // queue fill level of the session's audio output, scaled to 0..100
    private byte getReceiveQueueLevel() {
        int c = getClient().getAudioQueueLength();
        return (byte)(c <= 5 ? c * 20 : 100);
    }

    @Override
    byte[] buildHeader(Frame frame) {
        int sz = frame.getLength();
        headerBuf[0] = (byte)(sz & 0xff);
        headerBuf[1] = (byte)((sz >> 8) & 0xff);
        headerBuf[2] = (byte)((sz >> 16) & 0xff);
        headerBuf[3] = (byte)((sz >> 24) & 0xff);
        headerBuf[4] = getSendQueueLevel();
        headerBuf[5] = getReceiveQueueLevel();
        return headerBuf;
    }
}
