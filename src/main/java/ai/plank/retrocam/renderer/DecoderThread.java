package ai.plank.retrocam.renderer;

/**
 * A thread that plays a video onto the view's surface. Its handler runs each method on the
 * thread itself.
 */
public interface DecoderThread {
  DecoderThreadHandler getHandler();

  void loop();

  void shutdown();

  void setPaused(boolean paused);

  void seek(float seekTime);

  void updateAspectRatio();
}
