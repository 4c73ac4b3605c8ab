/*
 * FileRecorder passes the sample rate, channel count and PCM encoding to the driver.
 */
package telvezo.usb;

/**
 * The PCM format of a sound source.
 */
public interface FormatInfo {
	int getSampleRate();
	int getChannelCount();
	int getBytesPerSample();
	int getPcmEncoding();
}
