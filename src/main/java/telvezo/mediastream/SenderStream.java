/*
 * Base for streams that send queued frames. Producers call enqueueData, which copies the data into
 * a pooled frame, reusing the oldest ready frame when the pool is empty. SenderLoop polls for
 * frames, writes each header and payload and returns the frame, sleeping idleSleepMillis when the
 * queue is empty. A SendWatchdog thread started with the stream counts the start and end of each
 * send. If a send stays unfinished for more than retryCount one-second waits, it marks the stream
 * timed out and closes it, and the loop reports the resulting socket error as a
 * StreamTimeoutException.
 */
package telvezo.mediastream;

import java.io.IOException;
import java.net.SocketException;

abstract class SenderStream extends StreamConnection {
    private SendWatchdog watchdog;
    private int retryCount = 30;
    private int idleSleepMillis;

    SenderStream(MediaSession client, int maxFrameSize, int queueSize, int sleepAtNoFrame) {
        super(client, maxFrameSize, queueSize);
        this.idleSleepMillis = sleepAtNoFrame;
    }

    public final void enqueueData(byte[] data, int sz) {
        // Data from a closed stream or longer than the max frame size is dropped without notice.
        if (isOpen() && sz <= getMaxFrameSize()) {
            synchronized (queueLock) {
                Frame f;
                if (freeFrames.isEmpty()) {
                    // When the pool is empty the oldest unsent frame is overwritten, so the
                    // backlog never grows past the pool and new audio wins over old.
                    f = readyFrames.removeFirst();      // discard oldest
                }
                else {
                    f = freeFrames.pop();
                }
                System.arraycopy(data, 0, f.data, 0, sz);
                f.length = sz;
                // The timestamp records enqueue time, not send time.
                f.timestamp = System.currentTimeMillis();
                readyFrames.add(f);
            }
        }
    }

    @Override
    final Runnable createRunner() {
        return new SenderLoop();
    }

    @Override
    final void onStreamStart() throws IOException {
        // A new watchdog is made on each start, with a limit of 30 waits of one second.
        watchdog = new SendWatchdog(retryCount);
        watchdog.start();
    }

    @Override
    void onStreamStop() {
        Thread t = watchdog;
        watchdog = null;
        // When this runs on the watchdog itself it only clears the field, since a thread cannot
        // wait for its own end.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            }
            catch (Exception e1) {}
        }
    }

    abstract byte[] buildHeader(Frame frame);

    class SendWatchdog extends Thread {
        private Object startLock = new Object();
        private Object doneLock = new Object();
        // Signals are counted and taken under their locks, so a frame that starts and ends before
        // the watchdog has taken the previous done keeps its own start and done.
        private int started = 0;
        private int done = 0;
        private int retryCount;

        SendWatchdog(int retryCount) {
            this.retryCount = retryCount;
        }

        public void run() {
            try {
                while (isInterrupted() == false) {
                    synchronized (startLock) {
                        while (started == 0) {
                            startLock.wait();
                        }
                        // Takes exactly one start, matching one frame's send.
                        started--;
                    }

                    int c = 0;
                    synchronized (doneLock) {
                        while (done == 0) {
                            // Each wait lasts at most one second; with retryCount 30, the 31st
                            // wait without a done signal marks a timeout.
                            doneLock.wait(1000);
                            c++;
                            if (c > retryCount) {
                                setTimedOut();
                                close();
                                break;
                            }
                        }
                        done--;
                    }
                }
            }
            catch (InterruptedException e1) {}
            catch (Exception e1) {
                // Any other failure is reported and ends the watchdog; an interrupt ends it
                // quietly.
                onError(e1);
            }
        }

        void signalStart() {
            synchronized (startLock) {
                started++;
                startLock.notify();
            }
        }

        void signalDone() {
            synchronized (doneLock) {
                done++;
                doneLock.notify();
            }
        }
    }

    class SenderLoop implements Runnable {
        public void run() {
            try {
                setOpen(true);

                for (;;) {
                    if (Thread.currentThread().isInterrupted()) break;

                    Frame frame = pollFrame();
                    if (frame == null) {
                        try {
                            // An interrupt during the idle sleep ends the loop the same way as the
                            // check above.
                            Thread.sleep(idleSleepMillis);
                        }
                        catch (InterruptedException e1) { break; }
                    }
                    else {
                        try {
                            byte[] header = buildHeader(frame);

                            // The start and done signals bracket only the blocking write and
                            // flush, so the timeout measures time stuck on the network.
                            watchdog.signalStart();
                            writeLength(header, header.length);
                            writeLength(frame.getData(), frame.getLength());
                            flush();
                            watchdog.signalDone();
                        } finally {
                            // The frame returns to the pool even when writing fails.
                            returnFrame(frame);
                        }
                    }
                }
            }
            catch (Exception e1) {
                // A SocketException is reported as a timeout only when the watchdog flagged one,
                // since its close is what makes the pending write fail.
                if (isTimedOut() && (e1 instanceof SocketException)) {
                    e1 = new StreamTimeoutException("Timed out network connection at sending data");
                }
                onError(e1);
                close();
            }
            finally {
                setOpen(false);
            }
        }
    }
}
