package telvezo.mediastream;

import java.nio.charset.Charset;

public abstract class TextFrameListener implements FrameCallback {
  private static final Charset utf16 = Charset.forName("UTF-16LE");

  @Override
  public void onFrame(byte[] data, int len, long timestamp, byte[] meta) {
    // Decodes len bytes as UTF-16LE; timestamp and meta are ignored.
    onText(new String(data, 0, len, utf16));
  }

  /**
   * Callback that notifies the received the Text Frame.
   * 
   * @param text
   *            text of received data.
   */
  public abstract void onText(String text);
}
