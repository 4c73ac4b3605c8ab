/*
 * Base for streams that read frames from the connection and hand them to a FrameCallback on a
 * separate thread. ReaderLoop starts a FrameDispatcher, then repeatedly lets the subclass read a
 * header, checks the size, fills a free frame from the socket and appends it to readyFrames. The
 * dispatcher takes ready frames, calls the callback and pushes each frame back onto freeFrames
 * under queueLock. However reading ends, the reader interrupts and joins the dispatcher, which
 * then calls onStop.
 */
package telvezo.mediastream;

import java.io.IOException;

abstract class ReceiverStream extends StreamConnection {
    private Thread dispatcherThread;
    private FrameCallback callback;

    ReceiverStream(MediaSession client, int maxFrameSize, int queueSize, FrameCallback callback) {
        super(client, maxFrameSize, queueSize);
        this.callback = callback;
    }

    @Override
    final Runnable createRunner() {
        return new ReaderLoop();
    }

    @Override
    final void onStreamStart() throws IOException {
        callback.onStart();
    }

    @Override
    void onStreamStop() { }

    abstract byte[] readFrame(int[] payloadSz, long[] timestamp) throws IOException;

    class FrameDispatcher implements Runnable {
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Frame frame = takeFrame();
                    try {
                        // An exception from the callback is reported and the loop goes on to the
                        // next frame.
                        callback.onFrame(frame.data, frame.length, frame.timestamp, frame.payload);
                    }
                    catch (Exception e) {
                        if (e instanceof InterruptedException)
                            break;
                        else
                            onError(e);
                    }
                    finally {
                        // The frame goes back to the pool even if the callback failed; otherwise
                        // each failure would lose a buffer.
                        synchronized (queueLock) {
                            freeFrames.push(frame);
                        }
                    }
                }
            }
            catch (InterruptedException e) {}
            finally {
                try {
                    // onStop runs once per dispatcher run, and anything it throws is ignored.
                    callback.onStop();
                }
                catch (Exception e) { }
            }
        }
    }

    class ReaderLoop implements Runnable {
        public void run() {
            int[] pszAry = new int[1];
            long[] timestampAry = new long[1];
            dispatcherThread = new Thread(new FrameDispatcher());
            dispatcherThread.start();
            try {
                setOpen(true);
                for (;;) {
                    if (Thread.currentThread().isInterrupted()) break;
                    byte[] meta = readFrame(pszAry, timestampAry);
                    int psz = pszAry[0];
                    // Accepted sizes run from 1 to getMaxFrameSize(); 0, a negative value or max+1
                    // ends the stream through the catch below.
                    if (psz <= 0) throw new IOException("Invalid frame size");
                    if (psz > getMaxFrameSize()) throw new IOException("Too large frame size");
                    Frame frame = takeFreeFrame();
                    readFully(frame.data, psz);
                    frame.length = psz;
                    frame.timestamp = timestampAry[0];
                    frame.payload = meta;
                    synchronized (queueLock) {
                        // The append is done under queueLock because the dispatcher takes frames
                        // from the same queue.
                        readyFrames.add(frame);
                    }
                }
            }
            catch (Exception e) {
                // Any read or protocol failure is reported, then the stream is closed.
                onError(e);
                close();
            }
            finally {
                // The dispatcher is stopped before the stream is marked closed, so no callback
                // runs after setOpen(false).
                dispatcherThread.interrupt();
                try {
                    dispatcherThread.join();
                }
                catch (InterruptedException e) { }
                dispatcherThread = null;
                setOpen(false);
            }
        }
    }
}
