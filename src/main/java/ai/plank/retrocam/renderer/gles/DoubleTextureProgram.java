/*
 * Builds a GL program and two external textures, one per video, and works out in advance where and
 * how the input picture is drawn. The constructor turns OverlayInfo into a rectangle in 0 to 1
 * canvas coordinates, plus a crop matrix that rotates the frame and centre-crops it to cover that
 * rectangle. drawFrame latches both SurfaceTextures, combines the input's transform with the crop,
 * and draws one quad over the canvas. On that quad the fragment shader screen-blends the overlay
 * over the input. The constructor and drawFrame need a GL context that is current on the calling
 * thread.
 */
package ai.plank.retrocam.renderer.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws two external textures over the whole canvas: the input picture, turned by its rotation
 * and cropped to fill its OverlayInfo rectangle, screen-blended with the overlay.
 */
public class DoubleTextureProgram {
  /**
   * The overlay covers the whole canvas: its coordinates are the canvas coordinates passed through
   * its SurfaceTexture matrix.
   */
  private static final String VERTEX_SHADER =
      "attribute vec4 aPosition;\n" +
      "attribute vec4 aCanvasCoord;\n" +
      "uniform mat4 uOverlayTexMatrix;\n" +
      "varying vec2 vCanvasCoord;\n" +
      "varying vec2 vOverlayCoord;\n" +
      "void main() {\n" +
      "  gl_Position = aPosition;\n" +
      "  vCanvasCoord = aCanvasCoord.xy;\n" +
      "  vOverlayCoord = (uOverlayTexMatrix * aCanvasCoord).xy;\n" +
      "}\n";

  // Outside the input's rectangle the input counts as black, so only the overlay shows there.
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "uniform samplerExternalOES sInput;\n" +
      "uniform samplerExternalOES sOverlay;\n" +
      "uniform mat4 uInputTexMatrix;\n" +
      "uniform vec4 uInputRect;\n" +
      "varying vec2 vCanvasCoord;\n" +
      "varying vec2 vOverlayCoord;\n" +
      "void main() {\n" +
      "  vec2 p = (vCanvasCoord - uInputRect.xy) / uInputRect.zw;\n" +
      "  vec4 base = vec4(0.0, 0.0, 0.0, 1.0);\n" +
      "  if (p.x >= 0.0 && p.x <= 1.0 && p.y >= 0.0 && p.y <= 1.0) {\n" +
      "    base = texture2D(sInput, (uInputTexMatrix * vec4(p, 0.0, 1.0)).xy);\n" +
      "  }\n" +
      "  vec4 overlay = texture2D(sOverlay, vOverlayCoord);\n" +
      "  gl_FragColor = vec4(1.0 - (1.0 - base.rgb) * (1.0 - overlay.rgb), 1.0);\n" +
      "}\n";

  // A full-canvas triangle strip: x, y positions, then the canvas coordinates from 0 to 1.
  private static final float[] POSITIONS = {-1, -1, 1, -1, -1, 1, 1, 1};
  /**
   * Pairs with POSITIONS vertex by vertex, so canvas (0,0) sits at the bottom left corner of clip
   * space.
   */
  private static final float[] CANVAS_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};

  private final int program;
  private final int textureId1;
  private final int textureId2;
  /**
   * The input's x, y, width and height as fractions of the canvas, with y measured from the
   * bottom.
   */
  private final float[] inputRect;
  // From the input rectangle's own coordinates to the video frame's.
  private final float[] cropMatrix = new float[16];
  /**
   * Scratch space for each SurfaceTexture's transform, reused for both textures in drawFrame.
   */
  private final float[] stMatrix = new float[16];
  private final float[] inputTexMatrix = new float[16];
  private final FloatBuffer positions = floatBuffer(POSITIONS);
  private final FloatBuffer canvasCoords = floatBuffer(CANVAS_COORDS);

  public DoubleTextureProgram(OverlayInfo overlayInfo, int videoWidth, int videoHeight, int rotation) {
    program = createProgram();
    int[] textures = new int[2];
    // The first texture takes the input and the second the overlay, matching the samplers that
    // drawFrame binds them to.
    GLES20.glGenTextures(2, textures, 0);
    for (int texture : textures) {
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      // External textures allow only clamp-to-edge wrapping.
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
    textureId1 = textures[0];
    textureId2 = textures[1];

    // GL's canvas coordinates start at the bottom left; OverlayInfo's at the top left.
    float canvasW = overlayInfo.canvasWidth;
    float canvasH = overlayInfo.canvasHeight;
    // For example, a 1000x1000 canvas and a rectangle at x 100, y 200, width 800, height 600 give
    // {0.1, 0.2, 0.8, 0.6}. The rectangle's bottom edge, 800 px from the top, is 0.2 up from the
    // bottom.
    inputRect = new float[] {
        overlayInfo.x / canvasW, 1 - (overlayInfo.y + overlayInfo.height) / canvasH,
        overlayInfo.width / canvasW, overlayInfo.height / canvasH};

    // The picture as shown is the frame turned by rotation; it is scaled to cover the rectangle
    // and the excess is cropped evenly from both sides.
    boolean sideways = rotation == 90 || rotation == 270;
    float shownW = sideways ? videoHeight : videoWidth;
    float shownH = sideways ? videoWidth : videoHeight;
    // For example, a 1920x1080 frame at rotation 90 shows as 1080x1920. Into an 800x600 rectangle,
    // scale is max(0.741, 0.3125) = 0.741, which covers 800 wide and about 1422 high.
    float scale = Math.max(overlayInfo.width / shownW, overlayInfo.height / shownH);
    // Read from the last call back: the point is centred on 0, scaled, rotated, then moved back,
    // so the crop and the turn happen about the frame's centre.
    Matrix.setIdentityM(cropMatrix, 0);
    Matrix.translateM(cropMatrix, 0, 0.5f, 0.5f, 0);
    Matrix.rotateM(cropMatrix, 0, rotation, 0, 0, 1);
    // In the example, the factors are 1 and 600 / 1422 ≈ 0.42, so only the middle 42% of the shown
    // height is sampled.
    Matrix.scaleM(cropMatrix, 0, overlayInfo.width / (shownW * scale), overlayInfo.height / (shownH * scale), 1);
    Matrix.translateM(cropMatrix, 0, -0.5f, -0.5f, 0);
  }

  public int getTextureId1() {
    return textureId1;
  }

  public int getTextureId2() {
    return textureId2;
  }

  /**
   * Latches the newest frame of each SurfaceTexture and draws them into the current surface.
   */
  public void drawFrame(SurfaceTexture inputSurfaceTexture, SurfaceTexture overlaySurfaceTexture) {
    // Both frames are latched on each call, so the overlay frame is the newest one its
    // SurfaceTexture has received.
    inputSurfaceTexture.updateTexImage();
    overlaySurfaceTexture.updateTexImage();

    GLES20.glUseProgram(program);
    inputSurfaceTexture.getTransformMatrix(stMatrix);
    // cropMatrix is on the right, so the crop applies to the rectangle's coordinates first and the
    // SurfaceTexture transform after it.
    Matrix.multiplyMM(inputTexMatrix, 0, stMatrix, 0, cropMatrix, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uInputTexMatrix"), 1, false, inputTexMatrix, 0);
    overlaySurfaceTexture.getTransformMatrix(stMatrix);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uOverlayTexMatrix"), 1, false, stMatrix, 0);
    GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uInputRect"), 1, inputRect, 0);

    // Unit 0 holds the input and unit 1 the overlay, and the sampler uniforms name those units.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId1);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sInput"), 0);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId2);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sOverlay"), 1);

    int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
    int canvasCoordLoc = GLES20.glGetAttribLocation(program, "aCanvasCoord");
    GLES20.glEnableVertexAttribArray(positionLoc);
    GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, positions);
    GLES20.glEnableVertexAttribArray(canvasCoordLoc);
    GLES20.glVertexAttribPointer(canvasCoordLoc, 2, GLES20.GL_FLOAT, false, 0, canvasCoords);
    // Four vertices as a strip make two triangles that cover the whole viewport.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    // The attributes and the program are unbound afterwards, so later drawing on the context does
    // not inherit them.
    GLES20.glDisableVertexAttribArray(positionLoc);
    GLES20.glDisableVertexAttribArray(canvasCoordLoc);
    GLES20.glUseProgram(0);
  }

  private static int createProgram() {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
    GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
    GLES20.glLinkProgram(program);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    // A failed link throws with the program's info log.
    if (status[0] != GLES20.GL_TRUE) {
      throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(program));
    }
    return program;
  }

  private static int loadShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    // A failed compile throws with the shader's info log; on success the shader handle is
    // returned.
    if (status[0] == 0) {
      throw new RuntimeException("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }

  private static FloatBuffer floatBuffer(float[] values) {
    // GL reads vertex data from direct buffers in native byte order, at 4 bytes per float.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }
}
