package ai.plank.retrocam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Does React Native's part for the example and the tests: the contexts, the package's manager and
 * module, one view laid out at 1080x1920, props set by their JS names, and the events it sends.
 */
class ReactHost {
    /** One event as JS gets it: the handler prop's name and the body. */
    record Event(String handler, Map<String, Object> body) {
        @Override
        public String toString() {
            return handler + " " + body;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    final ReactEffectVideoManager manager;
    final RenderModule module;
    final ReactEffectVideoView view;
    final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    final List<Event> events = new ArrayList<>();
    boolean print;

    @SuppressWarnings("unchecked")
    ReactHost() {
        // FileProvider keeps the first cache dir it sees; each Robolectric test has a new one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        RetrocamPackage retrocamPackage = new RetrocamPackage();
        manager = (ReactEffectVideoManager) retrocamPackage.createViewManagers(reactContext).get(0);
        module = (RenderModule) retrocamPackage.createNativeModules(reactContext).get(0);
        Map<String, Map<String, String>> names = manager.getExportedCustomDirectEventTypeConstants();
        reactContext.setJSModule(RCTEventEmitter.class, (tag, name, body) -> {
            Event event = new Event(names.get(name).get("registrationName"), body.toHashMap());
            events.add(event);
            if (print) {
                System.out.println(event);
            }
        });
        view = manager.createView(1, new ThemedReactContext(reactContext, reactContext));
        view.layout(0, 0, 1080, 1920);
        // The device holds every overlay clip that ships as a raw resource.
        for (Field field : R.raw.class.getFields()) {
            try {
                addClip(Uri.parse("android.resource://ai.plank.retrocam/" + field.getInt(null)), 90, 160, 10, false);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    void addClip(Uri uri, int width, int height, int frames, boolean audio) {
        ShadowClipExtractor.addClip(app, uri, width, height, frames, audio);
    }

    void set(String prop, Object value) {
        manager.updateProperty(view, prop, value);
    }

    /** As the framework does once the TextureView is attached. */
    void showSurface() {
        view.onSurfaceTextureAvailable(surfaceTexture, 1080, 1920);
    }

    /** Runs action on another thread; fails if it blocks for 5 s, as the main thread would hang. */
    static void returnsSoon(Runnable action) {
        try {
            CompletableFuture.runAsync(action).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done; fails after 20 s. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events: " + events);
            }
            sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first event after the first {@code from} that matches, once it comes. */
    Event await(int from, Predicate<Event> match) {
        until(() -> events.stream().skip(from).anyMatch(match));
        return events.stream().skip(from).filter(match).findFirst().get();
    }

    /** How many events came while the main looper ran for ms. */
    int eventsDuring(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        int before = events.size();
        sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
        return events.size() - before;
    }

    Event await(String handler) {
        return await(events.size(), e -> e.handler().equals(handler));
    }

    /** Files written to the external cache dir, which the renders go to. */
    File[] cacheFiles() {
        return app.getExternalCacheDir().listFiles();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
