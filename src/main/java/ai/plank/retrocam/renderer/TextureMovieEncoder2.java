package ai.plank.retrocam.renderer;

/**
 * Drives a VideoEncoderCore from the render thread, which draws into the encoder's surface.
 */
public class TextureMovieEncoder2 {
  private final VideoEncoderCore encoderCore;

  public TextureMovieEncoder2(VideoEncoderCore encoderCore) {
    this.encoderCore = encoderCore;
  }

  /**
   * A frame is about to be drawn: takes what the encoder has made of the earlier ones.
   */
  public void frameAvailableSoon() {
    encoderCore.drainEncoder(false);
  }

  /**
   * Drains the encoder to its end and releases it and the muxer.
   */
  public void stopRecording() {
    encoderCore.drainEncoder(true);
    encoderCore.release();
  }
}
