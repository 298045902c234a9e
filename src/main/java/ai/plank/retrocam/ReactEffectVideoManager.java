/*
 * Exposes the effect video view to React Native under the name RCTEffectVideoView. The bridge asks
 * this manager for one new view per component instance and passes each JS prop to that view
 * through the annotated setters. The setters only log or pass values on, while playback, rendering
 * and sharing happen inside the view. The event map links the native event names that the view
 * sends to the JS callback props.
 */
package ai.plank.retrocam;

import android.util.Log;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReactEffectVideoManager extends SimpleViewManager<ReactEffectVideoView> {
    public static final String REACT_CLASS = "RCTEffectVideoView";

    private static final String TAG = "ReactEffectVideoManager";

    @Nonnull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Nonnull
    @Override
    protected ReactEffectVideoView createViewInstance(@Nonnull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");
        return new ReactEffectVideoView(reactContext);
    }

    @ReactProp(name = "inputUri")
    public void setInput(ReactEffectVideoView view, String inputUri) {
        Log.d(TAG, "setInputUri " + inputUri);
        view.setInputUri(inputUri);
    }

    @ReactProp(name = "effect")
    public void setEffect(ReactEffectVideoView view, @Nullable String effect) {
        view.setEffect(effect);
    }

    @ReactProp(name = "paused")
    public void setPaused(ReactEffectVideoView view, @Nullable boolean paused) {
        view.setPaused(paused);
    }

    @ReactProp(name = "seek")
    public void setSeek(ReactEffectVideoView view, @Nullable double seekTime) {
        view.seek(seekTime);
    }

    @ReactProp(name = "share")
    public void setShare(ReactEffectVideoView view, @Nullable int share) {
        // Any positive value opens the share sheet, and zero or a negative value is ignored, so JS
        // can reset the prop without sharing.
        if (share > 0) {
            view.share();
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each key must match the event name the view passes to receiveEvent, so "renderComplete"
        // reaches JS as onRenderComplete.
        return MapBuilder.of(
            "load", MapBuilder.of("registrationName", "onLoad"),
            "progress", MapBuilder.of("registrationName", "onProgress"),
            "renderComplete", MapBuilder.of("registrationName", "onRenderComplete"),
            "buffering", MapBuilder.of("registrationName", "onBuffering"));
    }
}
