package ai.plank.retrocam;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in for EGLExt that keeps the last presentation time given to a surface.
 */
@Implements(EGLExt.class)
public class ShadowRecordingEGLExt {
    static volatile long lastTimeNs;

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        lastTimeNs = timeNs;
        return true;
    }
}
