package ai.plank.retrocam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: does what React Native and the device would for one clip and prints what JS gets.
 * mvn -q test -Dtest=RetrocamHostExample [-Dclip=URI] [-Dwidth=1080] [-Dheight=1920]
 * [-Dframes=30] [-Daudio=true] [-Deffect=blue_s8]
 */
@RunWith(RobolectricTestRunner.class)
public class RetrocamHostExample {
    @Test
    public void run() {
        ReactHost host = new ReactHost();
        host.print = true;
        Uri clip = Uri.parse(System.getProperty("clip", "file:///sdcard/Movies/clip.mp4"));
        int width = Integer.getInteger("width", 1080);
        int height = Integer.getInteger("height", 1920);
        int frames = Integer.getInteger("frames", 30);
        String effect = System.getProperty("effect");
        host.addClip(clip, width, height, frames, Boolean.parseBoolean(System.getProperty("audio", "true")));

        System.out.println("inputUri " + clip);
        host.set("inputUri", clip.toString());
        host.showSurface();
        host.await("onLoad");
        host.await("onProgress");
        System.out.println("transform " + host.view.getTransform(new Matrix()).toShortString());

        System.out.println("seek 1.5");
        host.set("seek", 1.5);
        host.await("onProgress");
        System.out.println("paused true, then false");
        host.set("paused", true);
        ReactHost.sleep(300);
        host.set("paused", false);
        host.await("onProgress");

        if (effect != null) {
            System.out.println("effect " + effect);
            int mark = host.events.size();
            host.set("effect", effect);
            // The device sees the render's file as a 750x1334 clip.
            for (File file : host.cacheFiles()) {
                host.addClip(Uri.fromFile(file), 750, 1334, frames, false);
            }
            // A known effect ends in onRenderComplete; any other plays the input (rendering false).
            host.await(mark, e -> e.handler().equals("onRenderComplete") || Boolean.FALSE.equals(e.body().get("rendering")));
        }

        System.out.println("share 1");
        host.set("share", 1);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("started " + chooser.getAction() + ": " + send + " " + send.getExtras());
        host.view.onSurfaceTextureDestroyed(host.surfaceTexture);
    }
}
