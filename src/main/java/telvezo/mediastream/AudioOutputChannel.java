/*
 * Receives PCM audio from the server as a receiver stream. requestStream sends "AOUT" and parses
 * the reply "OK PCM <channels> <bits> <frequency>", checking each field before storing the format
 * that the getters report. For each frame, readFrame reads a fixed 16-byte header and passes the
 * payload length back through the array.
 */
package telvezo.mediastream;

import java.io.IOException;

public class AudioOutputChannel extends ReceiverStream {
    private int channels;
    private int bytesPerSample;
    private int sampleRate;
    private byte[] headerBuf = new byte[16];

    AudioOutputChannel(MediaSession client, int maxFrameSize, int queueSize, FrameCallback callback) {
        super(client, maxFrameSize, queueSize, callback);
    }

    public int getChannels() {
        return channels;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    void requestStream() throws IOException, InterruptedException {
        sendLine("AOUT");

        String r = readLine();
        ReplyTokenizer tk = new ReplyTokenizer(r);
        String t = tk.nextToken();
        // A missing or non-OK first token makes the whole reply the exception message.
        if (t == null || t.equals("OK") == false) {
            throw new IOException(r);
        }
        if ("PCM".equals(tk.nextToken()) == false) {
            throw new IOException("ENCODINGTYPE");
        }
        String chStr = tk.nextToken();
        if (chStr == null)
            throw new IOException("CHANNELS");
        // A non-numeric token throws NumberFormatException from parseInt instead of an
        // IOException.
        int ch = Integer.parseInt(chStr);
        if (ch != 1 && ch != 2)
            throw new IOException("CHANNELS");

        String bitsStr = tk.nextToken();
        if (bitsStr == null)
            throw new IOException("BITCOUNT");
        int bits = Integer.parseInt(bitsStr);
        if (bits != 8 && bits != 16)
            throw new IOException("BITCOUNT");

        String freqStr = tk.nextToken();
        if (freqStr == null)
            throw new IOException("FREQ");
        int freq = Integer.parseInt(freqStr);
        if (freq < 8000 || freq > 96000)
            throw new IOException("FREQ");

        this.channels = ch;
        // Only 8 or 16 bits get here, giving 1 or 2 bytes per sample.
        this.bytesPerSample = bits / 8;
        this.sampleRate = freq;
    }

    @Override
    byte[] readFrame(int[] payloadSz, long[] timestamp) throws IOException {
        readFully(headerBuf, headerBuf.length);
        // The first four header bytes are a little-endian length, e.g. 0x40 0x01 0x00 0x00 decodes
        // to 320.
        payloadSz[0] = (headerBuf[0] & 0xff) | ((headerBuf[1] & 0xff) << 8) | ((headerBuf[2] & 0xff) << 16) | ((headerBuf[3] & 0xff) << 24);
        // No per-frame metadata is returned, and the timestamp slot is left untouched.
        return null;
    }
}
