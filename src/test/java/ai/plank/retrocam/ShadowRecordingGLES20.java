package ai.plank.retrocam;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 stand-in, also keeping the last vec4 uniform set: where the program puts
 * the input picture.
 */
@Implements(GLES20.class)
public class ShadowRecordingGLES20 extends ShadowGLES20 {
    static volatile float[] lastVec4;

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        lastVec4 = v.clone();
    }
}
