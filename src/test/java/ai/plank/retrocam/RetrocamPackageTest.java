/*
 * Checks, on a fresh ReactHost, what the package registers: the RCTEffectVideoView manager with
 * its buffering event, and RenderModule with its toast-length constants. It also checks that
 * RenderModule shows a toast and shares a cache file through the file provider as an ACTION_SEND
 * intent wrapped in a chooser.
 */
package ai.plank.retrocam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RetrocamPackageTest {
    private final ReactHost host = new ReactHost();

    @Test
    public void registersTheViewManagerAndRenderModule() {
        assertEquals("RCTEffectVideoView", host.manager.getName());
        // The native event key "buffering" maps to the JS handler onBuffering; ReactHost's emitter
        // uses this mapping to name events.
        assertEquals(Map.of("registrationName", "onBuffering"),
            host.manager.getExportedCustomDirectEventTypeConstants().get("buffering"));
        assertEquals("RenderModule", host.module.getName());
        assertEquals(Map.of("SHORT", Toast.LENGTH_SHORT, "LONG", Toast.LENGTH_LONG), host.module.getConstants());
    }

    @Test
    public void renderModuleShowsToast() {
        host.module.show("Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renderModuleSharesThroughTheFileProvider() {
        File file = new File(host.app.getExternalCacheDir(), "render.mp4");
        host.module.share(Uri.fromFile(file).toString());

        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The URI gets the fileProvider authority and the renders path, and keeps the file's name.
        assertEquals(Uri.parse("content://ai.plank.retrocam.fileProvider/renders/render.mp4"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
