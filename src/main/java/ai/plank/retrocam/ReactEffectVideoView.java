/*
 * Plays a video on a TextureView, showing either the raw input Uri or a version blended with a
 * named overlay effect, and reports load, progress, buffering and render completion to JavaScript.
 * Decoding runs on a DecoderThread and effect rendering runs on a RenderThread. The view holds at
 * most one of each and sends the old one a shutdown through its handler before starting a
 * replacement. Nothing plays until the SurfaceTexture exists, so setEffect stores the choice and
 * onSurfaceTextureAvailable replays it. Finished renders are kept in renderCache by effect key, so
 * a later setEffect or share reuses the output file instead of rendering again.
 */
package ai.plank.retrocam;

import ai.plank.retrocam.renderer.BlendMode;
import ai.plank.retrocam.renderer.DecoderThread;
import ai.plank.retrocam.renderer.RenderThread;
import ai.plank.retrocam.renderer.UriDecoderThread;
import ai.plank.retrocam.renderer.VideoChunks;
import ai.plank.retrocam.renderer.VideoChunksDecoderThread;
import ai.plank.retrocam.renderer.VideoEffect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class ReactEffectVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "ReactEffectVideoView";

    private final Context context;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private RenderThread renderThread;
    /**
     * The current decoder, which does either Uri playback or chunk playback; it is null before the
     * first playback starts.
     */
    private DecoderThread thread;

    private Uri inputUri;
    /**
     * The last key passed to setEffect, kept even when no surface exists or the key is unknown;
     * null means the unaltered input.
     */
    private String currentEffect;
    /**
     * Key-to-effect table filled once in the constructor; any key that is not in this table is
     * treated as no effect.
     */
    private Map<String, VideoEffect> effects;
    /**
     * True from the start of a render until dispatchOnRenderComplete, and sent with every load
     * event so JS can tell whether the load happened while a render was running.
     */
    private boolean isRendering;

    /**
     * Maps an effect key to the Uri of its finished rendered file for the current input, and is
     * cleared whenever the input changes.
     */
    private Map<String, Uri> renderCache;

    public ReactEffectVideoView(final Context context) {
        super(context);
        this.context = context;

        this.setSurfaceTextureListener(this);

        renderCache = new HashMap<>();

        effects = new HashMap<>();
        effects.put("blue_s8", new VideoEffect(context , "Blue Super 8", BlendMode.SCREEN, R.raw.super_8_blue_stories_master, true, false));
        effects.put("cream_s8", new VideoEffect(context , "Cream Super 8", BlendMode.SCREEN, R.raw.super_8_cream_stories_master, true, false));
        effects.put("red_tears_s8", new VideoEffect(context , "Red Tears Super 8", BlendMode.SCREEN, R.raw.super_8_red_tears_stories_master, true, false));
        effects.put("white_s8", new VideoEffect(context , "White Super 8", BlendMode.SCREEN, R.raw.super_8_white_stories_master, true, false));
        effects.put("blue_borderless", new VideoEffect(context , "Blue Borderless", BlendMode.SCREEN, R.raw.super_8_borderless_blue, false, true));
        effects.put("cream_borderless", new VideoEffect(context , "Cream Borderless", BlendMode.SCREEN, R.raw.super_8_borderless_cream, false, true));
        effects.put("red_tears_borderless", new VideoEffect(context , "Red Tears Borderless", BlendMode.SCREEN, R.raw.super_8_bordless_red_tears, false, true));
        effects.put("white_borderless", new VideoEffect(context , "White Borderless", BlendMode.SCREEN, R.raw.super_8_borderless_white, false, true));
        effects.put("blue", new VideoEffect(context, "Blue 8mm", BlendMode.SCREEN, R.raw.stories_blue_16_9, false, false));
        effects.put("grey_fungus", new VideoEffect(context,"Grey 8mm", BlendMode.SCREEN, R.raw.stories_grey_16_9, false, false));
        effects.put("grey_scratches", new VideoEffect(context, "Grey Fungus 8mm", BlendMode.SCREEN, R.raw.stories_grey_fungus_16_9, false, false));
        effects.put("red", new VideoEffect(context, "Red 8mm", BlendMode.SCREEN, R.raw.stories_red_16_9, false, false));
        effects.put("red_scratches", new VideoEffect(context, "Red Scratches 8mm", BlendMode.SCREEN, R.raw.stories_red_scratches_16_9, false, false));
        effects.put("white", new VideoEffect(context, "White 8mm", BlendMode.SCREEN, R.raw.stories_white_16_9, false, false));
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        surface = new Surface(surfaceTexture);
        // Playback cannot start without a surface, and setEffect returns early until this point.
        // Starts the effect set before, or plain playback of inputUri when there is none.
        setEffect(currentEffect);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (thread == null) {
            return;
        }
        // With no decoder nothing is showing, so a resize that comes before playback is ignored.
        thread.getHandler().sendUpdateAspectRatio();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // A render started with the surface has no decoder until its preview begins.
        if (thread != null) {
            thread.getHandler().sendShutdown();
        }
        this.surface.release();
        // Returning false leaves the release of the SurfaceTexture to the app instead of to
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Each dispatch method sends to the JS component whose tag is this view's id, and the event
     * names must match the keys in the manager's event map.
     */
    public void dispatchOnBuffering(boolean buffering) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("buffering", buffering);
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            "buffering",
            event);
    }

    public void dispatchOnLoad(float duration) {
        WritableMap event = Arguments.createMap();
        event.putDouble("duration", duration);
        event.putBoolean("rendering", isRendering);

        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            "load",
            event);
    }

    public void dispatchOnProgress(float currentTime) {
        WritableMap event = Arguments.createMap();
        event.putDouble("currentTime", currentTime);

        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            "progress",
            event);
    }

    public void setInputUri(String uri) {
        // Only stores the Uri. Nothing plays it until setEffect runs or the surface becomes
        // available. Renders of the previous input are forgotten, as their files are deleted below.
        inputUri = Uri.parse(uri);
        renderCache.clear();
        // The directory scan and the deletes run on a separate thread, so the caller does not
        // block on file I/O.
        new Thread(() -> {
            clearCacheDir();
        }).start();
    }

    private void clearCacheDir() {
          // Returns quietly when external storage is unavailable (a null dir) or the dir cannot be
          // listed. Failed deletes are ignored, and only top-level entries are removed, so a
          // non-empty subdirectory stays.
          File cacheDir = this.context.getExternalCacheDir();
          if (cacheDir == null) {
              return;
          }
          File[] files = cacheDir.listFiles();
          if (files == null) {
              return;
          }
          for(File file: files) {
              file.delete();
          }
    }

    public void setEffect(String effect) {
        // Reset first so that an earlier render's true value is not reported when this call takes
        // a non-render branch or returns before any surface exists.
        isRendering = false;
        currentEffect = effect;
        if (surfaceTexture == null) {
            return;
        }

        // For example, setEffect(null) or an unknown key plays inputUri unchanged.
        if (effect == null || !effects.containsKey(effect)) {
            startUriPlayback(inputUri);
            return;
        }

        // For example, the first setEffect("blue") finds no cache entry and renders. Once
        // dispatchOnRenderComplete has stored the file, a second setEffect("blue") plays that file
        // directly.
        if (renderCache.containsKey(effect)) {
            Log.d(TAG, "Playing from renderCache");
            startUriPlayback(renderCache.get(effect));
            return;
        }

        isRendering = true;
        // Each render gets a new, empty VideoChunks.
        startRender(effect, new VideoChunks());
    }

    public void setPaused(boolean paused) {
        if (thread == null) {
            return;
        }
        thread.getHandler().sendSetPaused(paused);
    }

    public void seek(double position) {
        // Negative positions and calls made before any decoder exists are dropped, and the
        // position is narrowed to float for the handler.
        if (position < 0 || thread == null) {
            return;
        }
        thread.getHandler().sendSeek((float)position);
    }

    private void startUriPlayback(Uri uri) {
        // The old decoder is sent a shutdown message and dropped before the replacement starts.
        killDecoderThread();

        UriDecoderThread thread = new UriDecoderThread(
            context, uri, surfaceTexture, this
        );

        thread.start();
        // The handler is used only after waitUntilReady returns.
        thread.waitUntilReady();
        thread.getHandler().sendLoop();
        this.thread = thread;
    }

    /**
     * Follows the same sequence as startUriPlayback but decodes from VideoChunks instead of a Uri,
     * and it is public so other classes can switch the view to chunk playback.
     */
    public void startVideoChunksPlayback(VideoChunks videoChunks) {
        killDecoderThread();

        VideoChunksDecoderThread thread = new VideoChunksDecoderThread(
            context, videoChunks, surfaceTexture, this
        );

        thread.start();
        thread.waitUntilReady();
        thread.getHandler().sendLoop();
        this.thread = thread;
    }

    private void startRender(String effectName, VideoChunks videoChunks) {
        // Only one render runs per view, so starting another sends the previous one a shutdown
        // even if it has not finished.
        killRenderThread();
        VideoEffect effect = effects.get(effectName);

        // The context is cast to ReactContext, so the view must be built with one, as the manager
        // does with a ThemedReactContext.
        renderThread = new RenderThread(
            context, (ReactContext)context, effect, inputUri, effectName, videoChunks, this
        );
        renderThread.start();
        renderThread.waitUntilReady();
        renderThread.getHandler().sendLoop();
    }

    private void killRenderThread() {
        if (renderThread == null) {
            return;
        }
        renderThread.getHandler().sendShutdown();
        renderThread = null;
    }

    private void killDecoderThread() {
        if (thread == null) {
            return;
        }
        thread.getHandler().sendShutdown();
        thread = null;
    }

    public void adjustAspectRatio(int videoWidth, int videoHeight) {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // Height over width, so a 1920x1080 video gives 0.5625.
        final double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth, newHeight;
        // For example, a 1920x1080 video in a 1080x1920 view gives 1080*0.5625=607, which is below
        // 1920, so the width stays 1080, the height becomes 607 and yoff=(1920-607)/2=656. A
        // 1080x1920 video in a 1000x1000 view takes the else branch instead: height 1000, width
        // (int)(1000/1.777...)=562 and xoff=219.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v(TAG, "video=" + videoWidth + "x" + videoHeight +
            " view=" + viewWidth + "x" + viewHeight +
            " newView=" + newWidth + "x" + newHeight +
            " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        getTransform(txform);
        // The scale is relative to the view's full size and taken about the origin, which is why
        // the translation comes after it to center the scaled picture.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        setTransform(txform);
    }

    /**
     * Stores the output so that the same effect for this input later plays from the file and can
     * be shared, then clears isRendering before telling JS, and the event carries no fields.
     */
    public void dispatchOnRenderComplete(String effectName, File file) {
        Uri uri = Uri.fromFile(file);
        renderCache.put(effectName, uri);
        isRendering = false;
        WritableMap event = Arguments.createMap();
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            "renderComplete",
            event
        );
    }

    public void share()
    {
        // With no effect or an unknown one, the raw input is shared, and the cache check below
        // then finds no entry for that key and returns. While a render is still running nothing is
        // shared, because the cache has no entry yet.
        if (currentEffect == null || !effects.containsKey(currentEffect)) {
            startShare(inputUri);
        }

        if (!renderCache.containsKey(currentEffect)) {
            return;
        }

        startShare(renderCache.get(currentEffect));
    }

    private void startShare(Uri uri) {
        Uri renderUri;
        // Only the path part of the Uri is read, so a file Uri maps directly to the File being
        // shared.
        File file = new File(uri.getPath());
        try {
            renderUri = FileProvider.getUriForFile(context, "ai.plank.retrocam.fileProvider", file);
        } catch (IllegalArgumentException e) {
            // File is outside the provider's roots: relax the VM policy and share a plain file Uri
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // A builder with nothing set gives a policy with no checks, which lets a file Uri
            // leave the app.
            StrictMode.setVmPolicy(builder.build());
            renderUri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app read the shared Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, renderUri);
        Intent chooser = Intent.createChooser(intent, "Share to");
        // Needed because the context here is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
