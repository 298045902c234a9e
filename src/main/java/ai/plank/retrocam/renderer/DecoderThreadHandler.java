/*
 * Turns calls from any thread into messages that the decoder thread's Looper runs in order. Each
 * message kind calls the matching DecoderThread method there. It binds to the Looper of the thread
 * that creates it, so it must be built on the decoder thread after Looper.prepare.
 */
package ai.plank.retrocam.renderer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on a decoder thread's Looper: messages from any thread run on the decoder thread.
 * Must be created on that thread.
 */
public class DecoderThreadHandler extends Handler {
  private static final int MSG_LOOP = 1;
  private static final int MSG_SHUTDOWN = 2;
  private static final int MSG_SET_PAUSED = 3;
  private static final int MSG_SEEK = 4;
  private static final int MSG_UPDATE_ASPECT_RATIO = 5;

  private final DecoderThread thread;

  public DecoderThreadHandler(DecoderThread thread) {
    super(Looper.myLooper());
    this.thread = thread;
  }

  public void sendLoop() {
    sendMessage(obtainMessage(MSG_LOOP));
  }

  public void sendShutdown() {
    sendMessage(obtainMessage(MSG_SHUTDOWN));
  }

  public void sendSetPaused(boolean paused) {
    // The paused flag travels in arg1 as 1 or 0 and is read back as arg1 != 0.
    sendMessage(obtainMessage(MSG_SET_PAUSED, paused ? 1 : 0, 0));
  }

  public void sendSeek(float seekTime) {
    // seekTime is boxed into obj as a Float, which handleMessage casts back.
    sendMessage(obtainMessage(MSG_SEEK, seekTime));
  }

  public void sendUpdateAspectRatio() {
    sendMessage(obtainMessage(MSG_UPDATE_ASPECT_RATIO));
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_LOOP:
        thread.loop();
        break;
      case MSG_SHUTDOWN:
        thread.shutdown();
        break;
      case MSG_SET_PAUSED:
        thread.setPaused(msg.arg1 != 0);
        break;
      case MSG_SEEK:
        thread.seek((Float) msg.obj);
        break;
      case MSG_UPDATE_ASPECT_RATIO:
        thread.updateAspectRatio();
        break;
      default:
        // Any other what value is a message this class never sends.
        throw new RuntimeException("unknown message " + msg.what);
    }
  }
}
