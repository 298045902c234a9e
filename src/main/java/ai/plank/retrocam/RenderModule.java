/*
 * Native module registered as RenderModule, which JS can call to show a toast, to request a render
 * and to share a rendered video file. getConstants exports the toast lengths under SHORT and LONG
 * so that JS can pass them back as the duration argument of show. share wraps the given file in a
 * content Uri from the app's FileProvider and opens the system share chooser.
 */
package ai.plank.retrocam;

import ai.plank.retrocam.renderer.RenderThread;
import ai.plank.retrocam.renderer.VideoEffect;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RenderModule extends ReactContextBaseJavaModule {

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    private Map<String, VideoEffect> effects;
    private RenderThread renderThread;

    public RenderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        effects = new HashMap<>();
    }

    @Override
    public String getName() {
        return "RenderModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void show(String message, int duration) {
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }

    @ReactMethod
    public void render(String inputUri, String effectName) {
        ReactApplicationContext context = getReactApplicationContext();
        // Any render thread the module holds is sent a shutdown before the effect is looked up.
        killRenderThread();

        VideoEffect effect = effects.get(effectName);
    }

    private void killRenderThread() {
        // Logging before and after the null check shows in the log whether a thread existed.
        Log.d("RenderModule", "killRenderThread: " + renderThread);
        if (renderThread == null) {
            return;
        }
        Log.d("RenderModule", "sendShutdown: " + renderThread);
        renderThread.getHandler().sendShutdown();
        renderThread = null;
    }

    @ReactMethod
    public void share(String outputUri) {
        ReactApplicationContext context = getReactApplicationContext();

        // Unlike the view's share, this one has no fallback: if the file is outside the provider's
        // roots, getUriForFile throws IllegalArgumentException, and nothing here catches it.
        Uri renderUri = FileProvider.getUriForFile(context, "ai.plank.retrocam.fileProvider", new File(Uri.parse(outputUri).getPath()));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, renderUri);

        Intent chooser = Intent.createChooser(intent, "Share to");
        // Needed to start an activity from the application context, which is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
