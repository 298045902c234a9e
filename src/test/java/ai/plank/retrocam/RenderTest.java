/*
 * Drives renders of a 1080x1920 five-frame clip through the host. play() loads the clip and waits
 * for the cache dir to empty. render() runs a start action, takes the single new cache file as the
 * output, and registers it as a 750x1334 clip so the preview can open it. It then waits, from a
 * mark, for onLoad with rendering true, onBuffering true and onRenderComplete. The tests cover
 * muxed audio, sharing, replaying a finished render, new inputs, an effect set before the surface,
 * missing metadata, decoders that can't open, frame stamps, the input's placement per effect, and
 * unknown effects. ShadowRecordingEGLExt and ShadowRecordingGLES20, named in @Config, hold the
 * last values those tests assert on.
 */
package ai.plank.retrocam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private static final Uri CLIP = Uri.parse("file:///sdcard/Movies/clip.mp4");
    private final ReactHost host = new ReactHost();

    private void play(boolean audio) {
        host.addClip(CLIP, 1080, 1920, 5, audio);
        host.set("inputUri", CLIP.toString());
        host.showSurface();
        host.await("onLoad");
        // An empty cache dir lets render() identify its output as the only file that appears
        // afterward.
        host.until(() -> host.cacheFiles().length == 0);
    }

    /** Renders the effect and returns the new file, which the device then knows as a clip. */
    private File render(String effect) {
        return render(() -> host.set("effect", effect), 0.5);
    }

    /** As render(effect), for the render that start begins, whose preview gives duration. */
    private File render(Runnable start, double duration) {
        int mark = host.events.size();
        // The listing is taken before start runs, so the output is the one file not in it;
        // findFirst().get() fails if start wrote no file.
        List<File> before = List.of(host.cacheFiles());
        start.run();
        File output = Arrays.stream(host.cacheFiles()).filter(f -> !before.contains(f)).findFirst().get();
        // The output must be registered before the preview opens it; 750x1334 is the render canvas
        // that assertInputRect measures against.
        host.addClip(Uri.fromFile(output), 750, 1334, 5, false);
        // With the default registration, 5 frames at 10 fps give the 0.5 s preview duration;
        // rendering true marks the preview as the render's output.
        assertEquals(Map.of("duration", duration, "rendering", true), host.await(mark, e -> e.handler().equals("onLoad")).body());
        host.await(mark, e -> e.equals(new ReactHost.Event("onBuffering", Map.of("buffering", true))));
        // All three waits search from mark, so the order in which these events arrive is not
        // checked.
        host.await(mark, e -> e.handler().equals("onRenderComplete"));
        return output;
    }

    private Intent shared(int share) {
        host.set("share", share);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        // Returns the Intent inside the chooser, or null when no activity was started, which is
        // what share 0 does below.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @After
    public void destroySurface() {
        host.view.onSurfaceTextureDestroyed(host.surfaceTexture);
    }

    @Test
    public void rendersWithTheInputsAudioThenSharesAndReplaysIt() throws Exception {
        play(true);
        File output = render("blue_s8");
        // The encoder stand-in makes no video, so the file holds the 5 audio samples the muxer got.
        byte[] audio = new byte[5 * ShadowClipExtractor.SAMPLE_SIZE];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i / ShadowClipExtractor.SAMPLE_SIZE);
        }
        assertArrayEquals(audio, Files.readAllBytes(output.toPath()));

        Intent send = shared(1);
        assertEquals("video/*", send.getType());
        // The flags must be exactly the read grant, with no others.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        assertEquals(Uri.parse("content://ai.plank.retrocam.fileProvider/renders/" + output.getName()),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Share 0 must start no chooser.
        assertNull(shared(0));

        int mark = host.events.size();
        host.set("effect", "blue_s8");
        // Setting the same effect again plays the existing render with rendering false, and the
        // cache dir still holds one file.
        assertEquals(false, host.await(mark, e -> e.handler().equals("onLoad")).body().get("rendering"));
        assertEquals(1, host.cacheFiles().length);

        // A new input empties the cache dir and is rendered afresh.
        Uri next = Uri.parse("file:///sdcard/Movies/next.mp4");
        host.addClip(next, 1080, 1920, 5, false);
        host.set("inputUri", next.toString());
        host.until(() -> host.cacheFiles().length == 0);
        render("blue_s8");
    }

    @Test
    public void effectSetBeforeTheSurfaceRendersWhenItComes() throws Exception {
        host.addClip(CLIP, 1080, 1920, 5, false);
        // The effect is set before inputUri and before any surface, so the render can only start
        // once showSurface runs.
        host.set("effect", "blue_s8");
        // The new input empties the cache dir before the render writes to it.
        assertTrue(new File(host.app.getExternalCacheDir(), "old.mp4").createNewFile());
        host.set("inputUri", CLIP.toString());
        host.until(() -> host.cacheFiles().length == 0);
        // showSurface is the start action here, and the render must begin then.
        render(host::showSurface, 0.5);
    }

    @Test
    public void playsAndRendersAClipThatGivesNoDurationOrFrameCount() {
        host.addClip(CLIP, 1080, 1920, 10, false);
        DataSource source = DataSource.toDataSource(host.app, CLIP);
        // Null values replace the duration and frame count that addClip registered.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, null);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, null);
        host.set("inputUri", CLIP.toString());
        // returnsSoon fails if showSurface blocks for 5 s, as the main thread would hang.
        ReactHost.returnsSoon(host::showSurface);
        // The missing duration is reported as 0.0.
        assertEquals(Map.of("duration", 0.0, "rendering", false), host.await("onLoad").body());
        // Setting the effect must not block either, and the render must still reach
        // onRenderComplete.
        render(() -> ReactHost.returnsSoon(() -> host.set("effect", "blue_s8")), 0.0);
    }

    @Test
    public void renderEndsWhenItsDecodersCannotBeMade() throws Exception {
        play(false);
        // The clips' metadata still reads, but the device can no longer open them.
        ShadowClipExtractor.reset();
        ReactHost.returnsSoon(() -> host.set("effect", "blue_s8"));
        // renderThread is read by reflection and must have ended within 5 s.
        Thread render = ReflectionHelpers.getField(host.view, "renderThread");
        render.join(5000);
        assertFalse(render.isAlive());
        // Plain playback goes on, with no preview of an empty render.
        host.eventsDuring(100);
        // No event since the test began may carry rendering true.
        assertTrue(host.events.stream().noneMatch(e -> Boolean.TRUE.equals(e.body().get("rendering"))));
    }

    @Test
    @Config(shadows = ShadowRecordingEGLExt.class)
    public void stampsFramesAtTheInputsFrameRate() {
        play(false);
        render("blue");
        // The fifth frame at 10 fps: 0.4 s, plus the 123 µs that every stamp has.
        assertEquals(400123000L, ShadowRecordingEGLExt.lastTimeNs);
    }

    @Test
    public void rendersWithoutAudioWhenTheInputHasNone() {
        play(false);
        // With no audio track the output is expected to hold zero bytes, unlike the 5*64 bytes in
        // the audio test.
        assertEquals(0, render("blue_s8").length());
    }

    @Test
    @Config(shadows = ShadowRecordingGLES20.class)
    public void laysTheInputOutForSuper8BorderlessAndOtherEffects() {
        play(false);
        // Pixel rects of the input on the 750x1334 canvas, measured from the top left.
        assertInputRect("blue", 15, 15, 720, 1056);
        assertInputRect("blue_s8", 15, 210, 720, 728);
        assertInputRect("white_borderless", 0, 0, 750, 1334);
    }

    private void assertInputRect(String effect, int x, int y, int width, int height) {
        render(effect);
        // On the 750x1334 canvas, in GL's coordinates from the bottom left.
        assertArrayEquals(new float[] {x / 750f, 1 - (y + height) / 1334f, width / 750f, height / 1334f},
            ShadowRecordingGLES20.lastVec4, 1e-6f);
    }

    @Test
    public void unknownEffectPlaysAndSharesTheInput() {
        play(false);
        int mark = host.events.size();
        // sepia is not a known effect, so the input plays with rendering false, no file is
        // written, and share hands out the input's own URI.
        host.set("effect", "sepia");
        assertEquals(false, host.await(mark, e -> e.handler().equals("onLoad")).body().get("rendering"));
        assertEquals(0, host.cacheFiles().length);
        assertEquals(CLIP, shared(1).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
