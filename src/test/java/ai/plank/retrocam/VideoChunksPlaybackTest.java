/*
 * Plays VideoChunks through a view that ReactHost drives and checks the events it sends to JS. The
 * first onLoad carries the chunks' duration. Buffering is reported until chunks arrive, and again
 * once all of them have played. After an end-of-stream chunk, the time returns to 0.
 */
package ai.plank.retrocam;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import ai.plank.retrocam.renderer.VideoChunks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoChunksPlaybackTest {
    private final ReactHost host = new ReactHost();
    private final VideoChunks chunks = new VideoChunks();

    private void addChunks(int from, int to, int lastFlags) {
        for (int i = from; i < to; i++) {
            // Each chunk holds one byte and is stamped i times 100000. Only the last chunk of a
            // batch gets lastFlags.
            chunks.addChunk(ByteBuffer.wrap(new byte[] {(byte) i}), i == to - 1 ? lastFlags : 0, i * 100000L);
        }
    }

    private boolean buffering(ReactHost.Event event, boolean buffering) {
        return event.equals(new ReactHost.Event("onBuffering", Map.of("buffering", buffering)));
    }

    @Test
    public void buffersUntilChunksComeAndLoopsAtTheirEnd() {
        Uri clip = Uri.parse("file:///sdcard/Movies/clip.mp4");
        host.addClip(clip, 1080, 1920, 5, false);
        host.set("inputUri", clip.toString());
        host.showSurface();
        host.await("onLoad");
        chunks.setFormat(MediaFormat.createVideoFormat("video/avc", 750, 1334));
        chunks.setDuration(1000);
        // Searches start here, so the clip's own onLoad is not matched.
        int mark = host.events.size();
        host.view.startVideoChunksPlayback(chunks);

        assertEquals(Map.of("duration", 1.0, "rendering", false), host.await(mark, e -> e.handler().equals("onLoad")).body());
        host.await(mark, e -> buffering(e, true));
        addChunks(0, 5, 0);
        host.await(mark, e -> buffering(e, false));
        // 0.30000001192092896 is the float 0.3 widened to a double, the time of chunk 3.
        int played = host.events.indexOf(host.await(mark, e -> e.body().equals(Map.of("currentTime", 0.30000001192092896))));
        // Played all five: waits for the encoder again.
        host.until(() -> host.events.stream().filter(e -> buffering(e, true)).count() >= 2);

        addChunks(5, 10, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        host.await(played, e -> e.body().equals(Map.of("currentTime", 0.6000000238418579)));
        // Once the end-of-stream chunk has played, playback starts over at 0.
        host.await(played, e -> e.body().equals(Map.of("currentTime", 0.0)));
        host.view.onSurfaceTextureDestroyed(host.surfaceTexture);
    }
}
