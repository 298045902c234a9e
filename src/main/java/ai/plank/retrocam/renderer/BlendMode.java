package ai.plank.retrocam.renderer;

/**
 * How an effect's overlay is blended over the input picture.
 */
public enum BlendMode {
  SCREEN
}
