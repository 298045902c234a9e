/*
 * Times SpeedControlCallback.preRender with the wall clock to check that each frame is held back
 * by the gap from the previous frame's time, and that loopReset drops that wait.
 */
package ai.plank.retrocam;

import static org.junit.Assert.assertTrue;

import ai.plank.retrocam.renderer.SpeedControlCallback;

import org.junit.Test;

public class SpeedControlCallbackTest {
    private static long millisFor(Runnable frame) {
        long start = System.nanoTime();
        frame.run();
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void pacesFramesByTheirTimesUntilReset() {
        SpeedControlCallback callback = new SpeedControlCallback();
        assertTrue(millisFor(() -> callback.preRender(1000000)) < 50);
        long paced = millisFor(() -> callback.preRender(1200000));
        // The times differ by 200000, which the bounds expect to take about 200 ms.
        assertTrue(paced + " ms", paced >= 190 && paced < 400);

        callback.loopReset();
        assertTrue(millisFor(() -> callback.preRender(0)) < 50);
        assertTrue(millisFor(() -> callback.preRender(-5000000)) < 50);
    }
}
