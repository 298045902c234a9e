package ai.plank.retrocam.renderer;

/**
 * Paces decoded frames so they leave at the rate of their presentation times.
 */
public class SpeedControlCallback {
  private static final long NO_TIME = -1;

  private long prevPresentUsec = NO_TIME;
  private long prevMonoUsec;

  /**
   * Sleeps until the frame is due: as long after the previous frame as their timestamps differ.
   */
  public void preRender(long presentationTimeUsec) {
    long nowUsec = System.nanoTime() / 1000;
    if (prevPresentUsec == NO_TIME) {
      // First frame, or the first after loopReset(): it starts the pace.
      prevPresentUsec = presentationTimeUsec;
      prevMonoUsec = nowUsec;
      return;
    }
    long frameDelta = Math.max(0, presentationTimeUsec - prevPresentUsec);
    long desiredUsec = prevMonoUsec + frameDelta;
    while (nowUsec < desiredUsec) {
      long sleepUsec = desiredUsec - nowUsec;
      try {
        Thread.sleep(sleepUsec / 1000, (int) (sleepUsec % 1000) * 1000);
      } catch (InterruptedException ie) { /* not expected */ }
      nowUsec = System.nanoTime() / 1000;
    }
    prevPresentUsec = presentationTimeUsec;
    prevMonoUsec = desiredUsec;
  }

  public void postRender() {
    // Nothing to do after a frame is released; the pace is kept in preRender.
  }

  /**
   * The next frame starts a new pace, as after a loop, a seek or a pause.
   */
  public void loopReset() {
    prevPresentUsec = NO_TIME;
  }
}
