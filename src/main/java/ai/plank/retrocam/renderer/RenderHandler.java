/*
 * Forwards loop and shutdown requests from any thread as messages, so RenderThread's loop and
 * shutdown run on the render thread in the order they were sent.
 */
package ai.plank.retrocam.renderer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the render thread's Looper. Must be created on that thread.
 */
public class RenderHandler extends Handler {
  private static final int MSG_LOOP = 1;
  private static final int MSG_SHUTDOWN = 2;

  private final RenderThread renderThread;

  public RenderHandler(RenderThread renderThread) {
    // myLooper gives the calling thread's Looper, so this must run on the render thread after it
    // prepares one.
    super(Looper.myLooper());
    this.renderThread = renderThread;
  }

  public void sendLoop() {
    sendMessage(obtainMessage(MSG_LOOP));
  }

  public void sendShutdown() {
    sendMessage(obtainMessage(MSG_SHUTDOWN));
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_LOOP:
        renderThread.loop();
        break;
      case MSG_SHUTDOWN:
        renderThread.shutdown();
        break;
      default:
        throw new RuntimeException("unknown message " + msg.what);
    }
  }
}
