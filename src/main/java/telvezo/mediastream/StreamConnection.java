/*
 * Runs one TCP connection to the media server for a single stream. connect opens the socket, wraps
 * it in SocketStreams, runs the handshake, then the subclass's requestStream and onStreamStart,
 * and calls close if any of these fails. Frames circulate between a stack of free buffers, filled
 * in the constructor, and a ready list, both guarded by queueLock. close tears down the pending
 * socket, the streams and the reader thread, then calls onStreamStop. Replies are read as
 * ISO-8859-1 lines.
 */
package telvezo.mediastream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

abstract class StreamConnection {
  /** charset used to decode reply */
  private static final Charset latin1Charset = Charset.forName("ISO-8859-1");

  /**
   * Splits a reply on space, CR and LF, so a trailing CR left by readLine never reaches a token.
   */
  class ReplyTokenizer {
    private StringTokenizer tokenizer;

    ReplyTokenizer(String reply) {
      tokenizer = new StringTokenizer(reply, " \r\n");
    }

    /**
     * Returns null rather than throwing once tokens run out, so callers test for null; "OK abc"
     * yields "OK", then "abc", then null.
     */
    String nextToken() {
      String token = null;
      try {
        token = tokenizer.nextToken();
      } catch (NoSuchElementException e) {
      }
      return token;
    }
  }
  
  class SocketStreams {
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private Thread reader;

    SocketStreams(Socket sock) throws IOException {
      socket = sock;
      input = sock.getInputStream();
      output = sock.getOutputStream();
    }

    /**
     * Closing the socket first makes a read blocked on its input stream fail. Only then is the
     * reader thread interrupted and awaited.
     */
    void close() {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
        }
        socket = null;
        input = null;
        output = null;
      }
      if (reader != null) {
        Thread thread = reader;
        reader = null;
        thread.interrupt();

        // wait for completing task
        while (thread.isAlive()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
    }
  }

  /**
   * Reusable frame buffer of a fixed capacity. Only the first length bytes of data are valid, and
   * older bytes past that point are left in place.
   */
  class Frame {
    /** data length */
    protected int length;
    
    protected long timestamp;

    protected byte[] data;

    protected byte[] payload;

    Frame(int maxSize) {
      data = new byte[maxSize];
    }

		public byte[] getData() {
			return data;
		}

		int getLength() {
			return length;
		}

		long getTimestamp() {
			return timestamp;
		}

		public byte[] getPayload() {
			return payload;
		}
  }
	
	
  private MediaSession client;
  
  /** An content source active or not */
  private boolean open;
  
  private SocketStreams streams;

  /** If true, mark the stream as timed out */
  private boolean timedOut;

  /* frame queues */
  protected Object queueLock = new Object();
  
  /** Frames ready to be processed */
  protected LinkedList<StreamConnection.Frame> readyFrames = new LinkedList<StreamConnection.Frame>();
  
  /** Free frames available for reuse */
  protected Stack<StreamConnection.Frame> freeFrames = new Stack<StreamConnection.Frame>();

  private Socket socket = null;
  
  private Object socketLock = new Object();
  
  private Thread reader;

  /** Maximum frame size of this source */
  private int frameSize;
  
  protected final MediaSession getClient() {
    return client;
  }
  
  public final int getMaxFrameSize() {
    return frameSize;
  }

  public final boolean isOpen() {
    return open;
  }

  protected final void setOpen(boolean b) {
    open = b;
  }

  protected final int readyCount() {
    return readyFrames.size();
  }
  
  /** Clears the timed-out flag and reports the error unless the thread was interrupted */
  protected final void onError(Exception e) {
    // An error is reported only if it is not an interrupt, and only while streams is still set or
    // it is a timeout. After close has cleared streams, the IOException from the dying socket is
    // therefore dropped.
    if (timedOut)
      timedOut = false;

    if (!(e instanceof InterruptedException) && (streams != null || e instanceof StreamTimeoutException)) {
      client.getErrorCallback().onError(e);
    }
  }

  protected final void setTimedOut() {
    timedOut = true;
  }

  protected final boolean isTimedOut() {
    return timedOut;
  }

  /**
   * Allocates all queueSize frames up front. With a queueSize of 0, takeFreeFrame waits until some
   * frame is returned.
   */
  StreamConnection(MediaSession client, int maxFrameSize, int queueSize) {
    this.client = client;
    this.frameSize = maxFrameSize;
    for (int i = 0; i < queueSize;) {
      freeFrames.add(new StreamConnection.Frame(maxFrameSize));
      i++;
    }
  }
  
  abstract Runnable createRunner();
  
  final void startReader() {
    reader = new Thread(createRunner());
    reader.start();
  }

  /**
   * Order matters. A socket still connecting is closed under socketLock, which makes connect fail.
   * Then the streams are closed and the reader is interrupted and joined. The join is skipped when
   * close runs on the reader itself, since a thread joining itself never returns.
   */
  final void close() {
    synchronized (socketLock) {
      if (socket != null) {
        try {
          socket.close();
          socket = null;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Clearing the field before closing makes the stream helpers throw IllegalStateException and
    // makes onError stay silent.
    SocketStreams current = streams;
    if (current != null) {
      streams = null;
      current.close();
    }
    Thread thread = reader;
    if (thread != null) {
      reader = null;
      if (Thread.currentThread() != thread) {
        thread.interrupt();
        try {
          thread.join();
        } catch (InterruptedException _e) {
        }
      }
    }
    try {
      // Exceptions from onStreamStop are swallowed so close always completes.
      onStreamStop();
    } catch(Exception e) {}
  }

  /**
   * Remove first element from readyFrames.
   * @return first frame, or null if none is ready
   */
  protected final Frame pollFrame() {
    // Non-blocking variant, returning null when nothing is ready.
    synchronized (queueLock) {
      return readyFrames.isEmpty() ? null : readyFrames.removeFirst();
    }
  }
  
  /**
   * Remove first element from readyFrames.
   * @return first frame
   * @throws InterruptedException thread has been interrupted.
   */
  protected final Frame takeFrame() throws InterruptedException {
    synchronized (queueLock) {
      // The wait is timed, so the loop rechecks the list every 100 ms even without a notify. An
      // interrupt ends it with InterruptedException.
      while (readyFrames.isEmpty())
        queueLock.wait(100);
      return readyFrames.removeFirst();
    }
  }

  /**
   * Remove top element from freeFrames.
   * @return free frame
   * @throws InterruptedException thread has been interrupted.
   */
  protected final Frame takeFreeFrame() throws InterruptedException {
    synchronized (queueLock) {
      while (freeFrames.isEmpty())
        queueLock.wait(100);
      return freeFrames.pop();
    }
  }

  /**
   * Rejects null so the free stack never hands out a null frame.
   */
  protected final void returnFrame(Frame f) {
    if (f == null)
      throw new NullPointerException();

    synchronized (queueLock) {
      freeFrames.push(f);
    }
  }

  abstract void onStreamStop();

  final void connect(String serverAddr, int serverPort, String cookie) throws IOException, InterruptedException {
    InetSocketAddress socketAddress = new InetSocketAddress(serverAddr, serverPort);
    // The socket is stored in the field before connecting so that close on another thread can
    // abort a connect that may block for up to 10 seconds.
    socket = new Socket();
    // default: 10 seconds
    socket.connect(socketAddress, 10 * 1000);
    Socket sock;
    synchronized (socketLock) {
      // A null field here means close ran during connect. Otherwise the socket moves to a local
      // variable and the field is cleared, so later closes go through streams.
      if (socket == null)
        throw new IllegalStateException("socket had closed.");
      sock = socket;
      socket = null;
    }
    sock.setKeepAlive(true);
    sock.setReuseAddress(true);
    streams = new SocketStreams(sock);
    // ok stays false if any step throws, so the finally block closes everything and the exception
    // still propagates.
    boolean ok = false;
    try {
      handshake(cookie);
      requestStream();
      onStreamStart();
      ok = true;
    }
    finally {
      if (!ok)
    	close();
    }
  }

	final void sendLine(String s) throws IOException {
    write(s.getBytes(latin1Charset));
    flush();
  }

	/**
	 * Reads until the LF value or eof and returns the line without the LF.
	 * If it reaches the maximum length before detecting LF or eof, or the
	 * line is empty, an exception is thrown.
	 */
	final String readLine() throws IOException, InterruptedException {
	  byte[] buf = new byte[256];
	  int len = 0;
	  for (;;) {
	    // A result of 0 or less ends the line: -1 at end of stream, and also a zero byte. Reading
	    // stops before the newline is stored, so at most 256 bytes come back.
	    int r = readByte();
	    if (r <= 0 || r == '\n')
	      break;
	    if (len >= buf.length)
	      throw new IOException("protocol error: too long reply");
	    buf[len++] = (byte) r;
	  }
	  if (len == 0)
	    throw new IOException("protocol error");
	  return new String(buf, 0, len, latin1Charset);
	}

	private void handshake(String cookie) throws IOException, InterruptedException {
	  // A session already connected joins with OPN and its id. Otherwise CON sends the camera id
	  // and the cookie, or "-" when it is null. The second token of the reply becomes the session
	  // id, so "OK abc" sets "abc".
	  if (client.isConnected()) {
	    sendLine(client.getProtocolVersion() + " " + "OPN" + " " + client.getSessionId());
	    String reply = readLine();
	    ReplyTokenizer tokenizer = new ReplyTokenizer(reply);
	    String token = tokenizer.nextToken();
	    if (token == null || !token.equals("OK"))
	      throw new IOException(reply);
	  } else {
	    if (cookie == null)
	      cookie = "-";
	    // Do not add extra spaces except separators of <space>
	    sendLine(client.getProtocolVersion() + " " + "CON" + " acc - " +
	      client.getCamId() + " " + cookie);
	    String reply = readLine();
	    ReplyTokenizer tokenizer = new ReplyTokenizer(reply);
	    String token = tokenizer.nextToken();
	    if (token == null || !token.equals("OK"))
	      throw new IOException(reply);
	    token = tokenizer.nextToken();
	    if (token == null)
	      throw new IOException("SESSION");
	    client.setSessionId(token);
	  }
	}

	abstract void requestStream() throws IOException, InterruptedException;

	abstract void onStreamStart() throws IOException;

	final void flush() throws IOException {
	  // Reading streams once into a local variable keeps a concurrent close from turning into a
	  // NullPointerException partway through.
	  SocketStreams current = streams;
	  if (current == null)
	    throw new IllegalStateException();
	  current.output.flush();
	}

	final void write(final byte[] data) throws IOException {
	  SocketStreams current = streams;
	  if (current == null)
	    throw new IllegalStateException();
	  current.output.write(data, 0, data.length);
	}

	final void writeLength(final byte[] data, final int len) throws IOException {
	  SocketStreams current = streams;
	  if (current == null)
	    throw new IllegalStateException();
	  current.output.write(data, 0, len);
	}

	final int readByte() throws IOException {
	  SocketStreams current = streams;
	  if (current == null)
	    throw new IllegalStateException();
	  return current.input.read();
	}

	final void readFully(byte[] data, int len) throws IOException {
	  // Repeats reads until len bytes have arrived. If len is 5 and the first read returns 3, rest
	  // becomes 2 and the next read fills from offset 3. End of stream throws
	  // StreamTimeoutException if setTimedOut was called, and a plain IOException otherwise.
	  for (int rest = len; rest > 0;) {
	    SocketStreams current = streams;
	    if (current == null)
	      throw new IllegalStateException();
	    int r = current.input.read(data, len - rest, rest);
	    if (r < 0) {
	      if (timedOut)
	        throw new StreamTimeoutException("Timed out network connection at receiving data");
        throw new IOException("Network error at receiving data");
	    }
	    rest = rest - r;
	  }
	}
}
