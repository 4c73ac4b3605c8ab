/*
 * Converts blocks of raw PCM bytes into 8 kHz mono audio with 2 bytes per sample, written into one
 * reusable buffer. The constructor checks both formats, picks a resampler by source frequency and
 * sizes the buffer from the largest source block. Each resample call writes from offset zero and
 * returns the number of bytes written, so callers must read getBuffer() up to that count before
 * the next call overwrites it.
 */
package telvezo.mediastream;

public class AudioConverter {
    private Resampler resampler;
    private int srcChannels;
    private int dstChannels;
    private int bytesPerFrame;
    private int outputCapacity;

    byte[] buffer;

    public AudioConverter(AudioFormat srcFormat, int srcMaxSize, AudioFormat dstFormat) {
        if (dstFormat.getFrequency() != 8000)
            throw new IllegalArgumentException("Unsupported destination audio frequency");

        if (dstFormat.getChannels() != 1)
            throw new IllegalArgumentException("Unsupported destination audio channels");

        if (dstFormat.getSubSampling() != 2)
            throw new IllegalArgumentException("Unsupported destination audio sub-sampling");

        if (srcFormat.getSubSampling() != dstFormat.getSubSampling())
            throw new IllegalArgumentException("Number of channel is different between source and destination");

        // Only 8000 Hz (copy) and 16000 Hz (keep every other sample) sources are accepted.
        switch (srcFormat.getFrequency()) {
            case 8000:
                resampler = new PassThrough();
                break;
            case 16000:
                resampler = new Decimator16To8();
                break;
            default:
                throw new IllegalArgumentException("Unsupported source audio frequency");
        }

        this.srcChannels = srcFormat.getChannels();
        this.dstChannels = dstFormat.getChannels();
        bytesPerFrame = dstChannels * dstFormat.getSubSampling();
        // Multiplying before dividing keeps the integer math exact, e.g. 16000 Hz stereo with 3200
        // bytes max: 8000*2*3200/(2*2)/16000 = 800 bytes, which is 400 mono samples.
        outputCapacity = dstFormat.getFrequency() * bytesPerFrame * srcMaxSize / (srcChannels * srcFormat.getSubSampling()) / srcFormat.getFrequency();
        buffer = new byte[outputCapacity];
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int resample(byte[] src, int srcSz) {
        return resampler.resample(src, srcSz);
    }

    public int getOutputCapacity() {
        return outputCapacity;
    }

    private interface Resampler {
        public int resample(byte[] src, int srcSz);
    }

    private class PassThrough implements Resampler {
        public int resample(byte[] src, int srcSz) {
            // The destination is always mono here, so equal channel counts means mono in and out,
            // and the bytes are copied unchanged.
            if (srcChannels == dstChannels) {
                System.arraycopy(src, 0, buffer, 0, srcSz);
            }
            else {
                // stereo -> mono
                int sz = (srcSz >> 2) << 2;
                int s = 0, d = 0;
                while (s < sz) {
                    // use the some of the left and right data. but this time use only left
                    buffer[d + 0] = src[s + 0];
                    buffer[d + 1] = src[s + 1];
                    s += 4;
                    d += 2;
                }
                // Output is half the whole-frame input, so 8 bytes become 4.
                srcSz = sz >> 1;
            }
            return srcSz;
        }
    }

    private class Decimator16To8 implements Resampler {
        public int resample(byte[] src, int srcSz) {
            if (srcChannels == dstChannels) {
                // mono
                int sz = (srcSz >> 2) << 2;
                int s = 0, d = 0;
                while (s < sz) {
                    buffer[d + 0] = src[s + 0];
                    buffer[d + 1] = src[s + 1];
                    s += 4;
                    d += 2;
                }
                return sz >> 1;
            }
            else {
                // stereo
                int sz = (srcSz >> 3) << 3;
                int s = 0, d = 0;
                while (s < sz) {
                    buffer[d + 0] = src[s + 0];
                    buffer[d + 1] = src[s + 1];
                    s += 8;
                    d += 2;
                }
                return sz >> 2;
            }
        }
    }
}
