/*
 * Owns the streams of one camera session, with video required and audio input, audio output and
 * control optional, and connects them together. connect stores the endpoint and starts a
 * ConnectThread that connects each created stream in turn. It polls until that thread sets the
 * state, joins the thread, and only then starts each stream's reader. On failure, all streams are
 * closed and the thread's exception is rethrown inside an IOException. disconnect closes the
 * streams, clears the session id and waits for any connect still running. Streams must be created
 * before connect.
 */
package telvezo.mediastream;

import java.io.IOException;
import java.net.UnknownHostException;

public class MediaSession {
    private MjpegStream videoStream;
    private AudioInputChannel audioInput;
    private AudioOutputChannel audioOutput;
    private MetaSource controlStream;
    private String sessionId;
    private String address;
    private int port;
    private int camId;
    private volatile boolean connecting = false;
    private ConnectThread connectThread;
    private volatile State state = State.INIT;
    private Exception connectError;
    private ErrorCallback errorCallback;

    public MediaSession(ErrorCallback errCallback) {
        this.errorCallback = errCallback;
    }

    public MjpegStream createVideoStream(VideoFormat format, int maxFrameSize, int queueSize) {
        videoStream = new MjpegStream(this, format, maxFrameSize, queueSize);
        return videoStream;
    }

    public AudioInputChannel createAudioInput(AudioFormat format, int maxFrameSize, int queueSize) {
        audioInput = new AudioInputChannel(this, format, maxFrameSize, queueSize);
        return audioInput;
    }

    public AudioOutputChannel createAudioOutput(int maxFrameSize, int queueSize, FrameCallback callback) {
        audioOutput = new AudioOutputChannel(this, maxFrameSize, queueSize, callback);
        return audioOutput;
    }

    public MetaSource createControlStream(int maxFrameSize, int queueSize, TextFrameListener callback) {
        controlStream = new MetaSource(this, maxFrameSize, queueSize, callback);
        return controlStream;
    }

    protected int getAudioQueueLength() {
        // Feeds the receive-queue level that the audio input header reports, and is 0 when no
        // audio output exists.
        return audioOutput == null ? 0 : audioOutput.readyCount();
    }

    public int getCamId() {
        return camId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSession() {
        return getSessionId();
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    boolean isConnected() {
        // closeStreams clears the id, so a closed session reports not connected.
        return sessionId != null;
    }

    String getProtocolVersion() {
        return "VCP/100";
    }

    ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void connect(String addr, int port, int camId, String cookie) throws IOException, UnknownHostException, InterruptedException {
        if (videoStream == null) {
            throw new IllegalStateException("no video stream was created");
        }

        // disconnect spins on this flag, so it stays true until connect has started the readers or
        // has failed.
        connecting = true;
        // A failed or finished attempt left its state behind; this attempt waits for its own.
        state = State.INIT;
        this.address = addr;
        this.port = port;
        this.camId = camId;
        connectThread = new ConnectThread(cookie);
        connectThread.start();
        boolean ok = false;
        try {
            // Polls every millisecond until ConnectThread moves the state to CONNECTED or
            // FAIL_CONNECT.
            for (;;) {
                if (state != State.INIT)
                    break;
                Thread.sleep(1);
            }
            // ConnectThread stores connectError before writing the volatile state, so the error is
            // visible here once the failure state is seen.
            if (state != State.CONNECTED)
                throw new IOException(connectError);
            ok = true;
        } finally {
            // Runs on success, failure or an interrupted sleep; the thread is interrupted and
            // joined so no connect work outlives this call.
            Thread thread = connectThread;
            if (!ok)
                connecting = false;
            if (thread != null) {
                connectThread = null;
                thread.interrupt();
                thread.join();
            }
        }

        // Readers start only after every stream has connected.
        videoStream.startReader();
        if (audioInput != null)
            audioInput.startReader();
        if (audioOutput != null)
            audioOutput.startReader();
        if (controlStream != null)
            controlStream.startReader();
        this.state = State.STARTED;
        connecting = false;
    }
    
    private void closeStreams() {
        if (videoStream != null) {
            videoStream.close();
        }
        if (audioInput != null) {
            audioInput.close();
        }
        if (audioOutput != null) {
            audioOutput.close();
        }
        if (controlStream != null) {
            controlStream.close();
        }

        // When ConnectThread calls this after a failure it is the thread itself: the interrupt
        // sets its own flag, so join throws at once and is ignored. connect then finds the field
        // null and skips its own join.
        Thread thread = connectThread;
        if (thread != null) {
            connectThread = null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e1) {
            }
        }

        sessionId = null;
    }

    public void disconnect() {
        closeStreams();
        // Waits for connect to clear its flag so it cannot start readers on the streams just
        // closed.
        for (;;) {
            // wait until connect() exits to be sure no stream left
            if (!connecting)
                break;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and still resets the state.
                break;
            }
        }
        state = State.INIT;
    }

    private class ConnectThread extends Thread {
        private String cookie;

        ConnectThread(String cookie) {
            this.cookie = cookie;
        }

        public void run() {
            try {
                // Streams connect one after another; the first exception skips the rest and lands
                // in the catch below.
                if (videoStream != null)
                    videoStream.connect(address, port, cookie);
                if (audioInput != null)
                    audioInput.connect(address, port, cookie);
                if (audioOutput != null)
                    audioOutput.connect(address, port, cookie);
                if (controlStream != null)
                    controlStream.connect(address, port, cookie);
                state = MediaSession.State.CONNECTED;
            } catch (Exception e1) {
                connectError = e1;
                // Closes every stream, including those that already connected, before the failure
                // state releases connect.
                closeStreams();
                state = MediaSession.State.FAIL_CONNECT;
            }
        }
    }

    public interface ErrorCallback {
        void onError(Exception e);
    }

    private enum State {
        INIT, CONNECTED, STARTED, FAIL_CONNECT;

        public static State parse(String name) {
            return Enum.valueOf(State.class, name);
        }

        public static State[] getAll() {
            return values().clone();
        }
    }
}
