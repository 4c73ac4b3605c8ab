/*
 * Hooks that a receiving stream calls on start, for each delivered frame, and on stop.
 */
package telvezo.mediastream;

import java.io.IOException;

public interface FrameCallback {
    void onStart() throws IOException;
    void onFrame(byte[] data, int length, long timestamp, byte[] payload);
    void onStop();
}
