/*
 * Sets up, in the constructor, the default EGL display, an 8-bit RGB GLES 2 config marked
 * recordable, and a context on that config. Window surfaces are then made, bound, stamped, swapped
 * and destroyed through the package-private methods, each using the display and config held here.
 * A surface must come from the same instance as the context it is bound to, because both need the
 * same display and config. Setup failures throw RuntimeException. Of the later calls only
 * makeCurrent throws; the others return EGL's result or ignore it.
 */
package ai.plank.retrocam.renderer.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display and a GLES 2 context whose surfaces a video encoder can record.
 */
public class EglCore {
  // From EGL_ANDROID_recordable.
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  private EGLDisplay eglDisplay;
  private EGLContext eglContext;
  /**
   * Kept so every window surface is made with the context's own config, as eglMakeCurrent needs
   * the surface and context to be compatible.
   */
  private EGLConfig eglConfig;

  public EglCore() {
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    // The || short-circuits, so eglInitialize is not tried on EGL_NO_DISPLAY; it writes major and
    // minor into version[0] and version[1], which nothing reads afterward.
    if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
      throw new RuntimeException("unable to initialize EGL14");
    }
    // Key/value pairs ended by EGL_NONE; EGL_RECORDABLE_ANDROID set to 1 asks for a config whose
    // surfaces a video encoder's input Surface can take.
    int[] attribs = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };
    // Only one config is asked for, and the first one returned is taken.
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)) {
      throw new RuntimeException("unable to find a recordable RGB888 ES2 EGL config");
    }
    eglConfig = configs[0];
    // Client version 2 matches the ES2 renderable bit in the config; EGL_NO_CONTEXT means no
    // shared context.
    int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
    eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
    // eglCreateContext reports failure by its return value, not by throwing, so the error is read
    // back here.
    checkEglError("eglCreateContext");
  }

  /**
   * Reads back the client version the context was made with, which is 2 given the attributes
   * above.
   */
  public int getGlVersion() {
    int[] values = new int[1];
    EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);
    return values[0];
  }

  EGLSurface createWindowSurface(Object surface) {
    int[] attribs = {EGL14.EGL_NONE};
    EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attribs, 0);
    checkEglError("eglCreateWindowSurface");
    return eglSurface;
  }

  void makeCurrent(EGLSurface eglSurface) {
    // The same surface is used for drawing and reading; a false result throws rather than leaving
    // GL calls with no current context.
    if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  /**
   * Unbinds the context from the calling thread so another thread can bind it; the result is not
   * checked.
   */
  public void makeNothingCurrent() {
    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
  }

  int querySurface(EGLSurface eglSurface, int what) {
    int[] value = new int[1];
    EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
    return value[0];
  }

  void setPresentationTime(EGLSurface eglSurface, long nsecs) {
    EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
  }

  boolean swapBuffers(EGLSurface eglSurface) {
    return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
  }

  void releaseSurface(EGLSurface eglSurface) {
    EGL14.eglDestroySurface(eglDisplay, eglSurface);
  }

  /**
   * Destroys the context, drops this thread's EGL state, then terminates the display that every
   * surface made here was created on.
   */
  public void release() {
    EGL14.eglDestroyContext(eglDisplay, eglContext);
    EGL14.eglReleaseThread();
    EGL14.eglTerminate(eglDisplay);
    eglDisplay = EGL14.EGL_NO_DISPLAY;
    eglContext = EGL14.EGL_NO_CONTEXT;
  }

  private static void checkEglError(String op) {
    // eglGetError returns and clears the thread's last error, so this must run right after the
    // call it checks; the code prints in hex.
    int error = EGL14.eglGetError();
    if (error != EGL14.EGL_SUCCESS) {
      throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
    }
  }
}
