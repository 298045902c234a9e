package ai.plank.retrocam.renderer.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, such as a video encoder's input.
 */
public class WindowSurface {
  private final EglCore eglCore;
  private final boolean releaseSurface;
  private EGLSurface eglSurface;
  private Surface surface;

  /**
   * With releaseSurface, release() also releases the Surface.
   */
  public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    this.eglCore = eglCore;
    this.surface = surface;
    this.releaseSurface = releaseSurface;
    eglSurface = eglCore.createWindowSurface(surface);
  }

  public void makeCurrent() {
    eglCore.makeCurrent(eglSurface);
  }

  public int getWidth() {
    return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
  }

  public int getHeight() {
    return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
  }

  /**
   * Sets the time of the next frame sent by swapBuffers(), in nanoseconds.
   */
  public void setPresentationTime(long nsecs) {
    eglCore.setPresentationTime(eglSurface, nsecs);
  }

  public boolean swapBuffers() {
    return eglCore.swapBuffers(eglSurface);
  }

  public void release() {
    eglCore.releaseSurface(eglSurface);
    eglSurface = EGL14.EGL_NO_SURFACE;
    if (releaseSurface && surface != null) {
      surface.release();
    }
    surface = null;
  }
}
