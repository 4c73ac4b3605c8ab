/*
 * Drives one MediaSession end to end: all four streams are created before connect, main then waits
 * until both outgoing streams report open, and for 30 rounds it sends a JPEG of a moving caption
 * plus 100 ms of a synthesized 440 Hz tone. Incoming PCM is only counted by the speaker callback,
 * and incoming text is printed. Data is enqueued only once isOpen holds for both the video and the
 * microphone stream.
 */
package telvezo.mediastream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

/**
 * One MediaSession with all four streams: JPEG frames and a 16 kHz stereo tone (resampled by
 * AudioConverter to 8 kHz mono) go to the server, its PCM and text come back.
 * Start the live server stand-in first (telvezo.stub.LiveServer), then:
 * java telvezo.mediastream.MediaStreamExample [host (127.0.0.1)] [port (5701)]
 */
public class MediaStreamExample {
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5701;
        MediaSession session = new MediaSession(e -> System.out.println("stream error: " + e));
        MjpegStream video = session.createVideoStream(new VideoFormat(320, 240, 333333), 200 * 1024, 2);
        AudioInputChannel mic = session.createAudioInput(new AudioFormat(1, 2, 8000), 4096, 4);
        // A one-element array lets the anonymous callback add to a count that main reads at the
        // end.
        long[] heard = new long[1];
        AudioOutputChannel speaker = session.createAudioOutput(64 * 1024, 10, new FrameCallback() {
            public void onStart() {}
            public void onFrame(byte[] data, int length, long timestamp, byte[] payload) {
                heard[0] += length;
            }
            public void onStop() {}
        });
        session.createControlStream(4096, 4, new TextFrameListener() {
            public void onStart() {}
            public void onStop() {}
            public void onText(String text) {
                System.out.println("text from server: " + text);
            }
        });
        session.connect(host, port, 0, null);
        System.out.println("session " + session.getSessionId() + ", server audio " + speaker.getChannels() + " ch, "
                + speaker.getBytesPerSample() * 8 + " bit, " + speaker.getSampleRate() + " Hz");
        // Polls every 10 ms with no time limit until both outgoing streams are open.
        while (!video.isOpen() || !mic.isOpen())
            Thread.sleep(10);

        AudioFormat stereo16k = new AudioFormat(2, 2, 16000);
        // mic.getFormat() is the target format. With the 1-channel, 2-byte, 8000 Hz format
        // requested above, one 6400-byte block (1600 stereo frames) becomes 800 mono samples, 1600
        // bytes, and resample returns the count actually produced.
        AudioConverter converter = new AudioConverter(stereo16k, 6400, mic.getFormat());
        byte[] pcm = new byte[6400]; // 100 ms of 16 kHz stereo
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 30; i++) {
            Graphics2D g = img.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.WHITE);
            g.drawString("frame " + i, 20 + i * 8, 120);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", jpeg);
            video.enqueueData(jpeg.toByteArray(), jpeg.size());

            for (int f = 0; f < 1600; f++) {
                // The sample index i*1600+f runs on across rounds, so the sine has no jump at
                // block edges; amplitude 8000 stays well inside the short range.
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * 1600 + f) / 16000.0));
                for (int ch = 0; ch < 2; ch++) {
                    // Interleaved little-endian stereo: frame f starts at byte 4f, channel ch at
                    // 2ch within it, low byte first, and both channels carry the same sample.
                    pcm[f * 4 + ch * 2] = (byte) s;
                    pcm[f * 4 + ch * 2 + 1] = (byte) (s >> 8);
                }
            }
            int n = converter.resample(pcm, pcm.length);
            mic.enqueueData(converter.getBuffer(), n);
            // Sleeping 100 ms per round matches the 100 ms of audio per round, so 30 rounds send
            // about 3 s.
            Thread.sleep(100);
        }
        session.disconnect();
        System.out.println("sent 30 JPEG frames and 3 s of " + stereo16k + " as " + mic.getFormat()
                + "; received " + heard[0] + " bytes of PCM");
    }
}
