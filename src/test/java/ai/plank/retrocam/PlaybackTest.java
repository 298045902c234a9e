/*
 * Plays a 3-second 1920x1080 landscape clip in the host's 1080x1920 view. It checks the onLoad
 * body, the fit transform, onProgress spacing and looping, pause and resume, seeking, refitting on
 * resize, the end of events on destroy, and the emptying of the cache dir on a new input. Each
 * test gets a fresh ReactHost. The @Before method adds the clip, sets inputUri and shows the
 * surface, and the @After method destroys the surface.
 */
package ai.plank.retrocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final Uri CLIP = Uri.parse("file:///sdcard/Movies/landscape.mp4");
    private final ReactHost host = new ReactHost();

    @Before
    public void play() {
        // 30 frames at 10 fps: 3 s, 1920x1080.
        host.addClip(CLIP, 1920, 1080, 30, false);
        host.set("inputUri", CLIP.toString());
        host.showSurface();
    }

    @After
    public void destroySurface() {
        host.view.onSurfaceTextureDestroyed(host.surfaceTexture);
    }

    private double time(ReactHost.Event event) {
        return ((Number) event.body().get("currentTime")).doubleValue();
    }

    @Test
    public void playsTheClipFitToTheView() {
        // Duration is 30 frames at 10 fps, 3.0 s; rendering is false because no effect is set.
        assertEquals(Map.of("duration", 3.0, "rendering", false), host.await("onLoad").body());
        host.await("onProgress");
        float[] values = new float[9];
        host.view.getTransform(new Matrix()).getValues(values);
        // 1920x1080 in 1080x1920: 1080x607, 656 px down.
        assertEquals(607f / 1920, values[Matrix.MSCALE_Y], 1e-6);
        // The view stretches the buffer to 1920 high, so the matrix scales it to 607/1920;
        // 1080*1080/1920 = 607.5 truncates to 607, and (1920-607)/2 = 656.5 to 656.
        assertEquals(656f, values[Matrix.MTRANS_Y], 0);
    }

    @Test
    public void reportsProgressAtMostEveryQuarterSecondAndLoops() {
        int mark = host.events.size();
        // Waits for a time past 2.5 s and then one more onProgress, so the events after mark span
        // the clip's end and its return to 0.
        host.await(mark, e -> e.handler().equals("onProgress") && time(e) > 2.5);
        host.await("onProgress");
        double last = -1;
        boolean looped = false;
        for (ReactHost.Event event : host.events.subList(mark, host.events.size())) {
            if (event.handler().equals("onProgress")) {
                double time = time(event);
                // Each time must be 0 or more than 0.25 s past the previous one: 0.3 after 0.0
                // passes, 0.2 after 0.0 fails.
                assertTrue(event + " after " + last, time == 0 || time > last + 0.25);
                // Only a 0 that follows a time above 2.5 s counts as a loop, so a 0 at the start
                // does not.
                looped |= time == 0 && last > 2.5;
                last = time;
            }
        }
        assertTrue(looped);
    }

    @Test
    public void pausesAndResumes() {
        host.await("onProgress");
        host.set("paused", true);
        // The first 100 ms take up events already in flight when pause was set; only the next 500
        // ms must be silent.
        host.eventsDuring(100);
        assertEquals(0, host.eventsDuring(500));

        host.set("paused", false);
        host.await("onProgress");
    }

    @Test
    public void seeksInSeconds() {
        // Before the surface there is no decoder to seek.
        new ReactHost().set("seek", 1.5);
        // 2.7 s shows, then 2.8 s; while 2.9 s waits its turn, the end of stream is already queued.
        host.await(0, e -> e.body().equals(Map.of("currentTime", (double) 2.7f)));
        // Gives playback time to queue its end of stream before the seek arrives.
        ReactHost.sleep(150);
        int mark = host.events.size();
        host.set("seek", 1.5);
        host.await(mark, e -> e.body().equals(Map.of("currentTime", 1.5)));
        // 1.6 and 1.7 s fall within 0.25 s of 1.5, so 1.8 is the next reported time, showing that
        // playback resumed from the seek.
        host.await(mark, e -> e.body().equals(Map.of("currentTime", (double) 1.8f)));
    }

    @Test
    public void sizeChangeRefitsAndDestroyEndsTheDecoder() {
        host.await("onProgress");
        host.view.layout(0, 0, 1920, 1080);
        host.view.onSurfaceTextureSizeChanged(host.surfaceTexture, 1920, 1080);
        // With the view now 1920x1080, matching the clip's shape, the fit transform becomes the
        // identity.
        host.until(() -> host.view.getTransform(new Matrix()).isIdentity());

        host.view.onSurfaceTextureDestroyed(host.surfaceTexture);
        host.eventsDuring(100);
        // After the 100 ms that take up late events, no event may come in the next 500 ms once the
        // surface is gone.
        assertEquals(0, host.eventsDuring(500));
    }

    @Test
    public void newInputEmptiesTheCacheDir() throws Exception {
        File old = new File(host.app.getExternalCacheDir(), "old.mp4");
        assertTrue(old.createNewFile());
        host.set("inputUri", CLIP.toString());
        // Polls up to 100 times at 20 ms, about 2 s, because the file may be removed after set
        // returns.
        for (int i = 0; i < 100 && old.exists(); i++) {
            ReactHost.sleep(20);
        }
        assertFalse(old.exists());
    }
}
