package ai.plank.retrocam.renderer.gles;

/**
 * Where the input picture sits on the canvas, in pixels from the canvas' top left corner.
 */
public class OverlayInfo {
  final int canvasWidth;
  final int canvasHeight;
  final int x;
  final int y;
  final int width;
  final int height;

  public OverlayInfo(int canvasWidth, int canvasHeight, int x, int y, int width, int height) {
    this.canvasWidth = canvasWidth;
    this.canvasHeight = canvasHeight;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
