package telvezo.usb;

/**
 * A sound source whose PCM the driver receives (a host microphone capture or a USB audio
 * interface), so a FileRecorder can record it with the video.
 */
public interface StreamInfo {
}
