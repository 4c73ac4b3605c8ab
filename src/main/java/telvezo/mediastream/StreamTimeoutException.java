package telvezo.mediastream;

import java.io.IOException;

/**
 * Extends IOException so existing IOException handlers catch it too; onError reports it even after
 * streams is cleared.
 */
public class StreamTimeoutException extends IOException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructs an exception with a detail message.
   */
  public StreamTimeoutException(String message) {
    super(message);
  }
}
