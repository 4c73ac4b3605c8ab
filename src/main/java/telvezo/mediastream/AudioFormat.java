/*
 * Holds a PCM format: channel count, bytes per sample (subSampling) and sample rate in Hz.
 */
package telvezo.mediastream;

public class AudioFormat {
    private int channels;
    private int subSampling;
    private int frequency;

    public AudioFormat(int channels, int subSampling, int frequency) {
        this.channels = channels;
        this.subSampling = subSampling;
        this.frequency = frequency;
    }

    public int getChannels() {
        return channels;
    }

    public int getSubSampling() {
        return subSampling;
    }

    public int getFrequency() {
        return frequency;
    }

    public String toString() {
        // Shows bits rather than bytes, so (2, 2, 16000) prints "2ch/16bit/16000Hz".
        return channels + "ch/" + (subSampling * 8) + "bit/" + frequency + "Hz";
    }
}
