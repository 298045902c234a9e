/*
 * Plays the encoder's chunks on a dedicated thread whose Looper drives decoding. run creates a
 * decoder from the VideoChunks format, reports the duration and picture size to the view, opens
 * the Looper and then releases any waitUntilReady caller. From then on, each loop message does one
 * decode step and reposts itself. Pause, seek and shutdown messages from the handler are handled
 * between those steps. View callbacks are posted to the main thread.
 */
package ai.plank.retrocam.renderer;

import ai.plank.retrocam.ReactEffectVideoView;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays the chunks of a render in progress onto a SurfaceTexture on its own Looper, looping at
 * their end of stream. While it waits for the encoder's next chunks the view is told it is
 * buffering.
 */
public class VideoChunksDecoderThread extends Thread implements DecoderThread {
  private static final String TAG = "VideoChunksDecoder";
  /**
   * Short timeouts keep each loop step brief, so queued messages are handled soon.
   */
  private static final long TIMEOUT_USEC = 1000;
  // How long to wait for the encoder before looking for new chunks again.
  private static final long BUFFERING_WAIT_MS = 10;

  private final Context context;
  private final VideoChunks videoChunks;
  private final SurfaceTexture surfaceTexture;
  private final ReactEffectVideoView view;
  private final SpeedControlCallback frameCallback = new SpeedControlCallback();
  private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Object startLock = new Object();

  private DecoderThreadHandler handler;
  private MediaCodec decoder;
  private Surface surface;
  private boolean ready;
  private boolean shutdownFlag;
  private boolean paused;
  private boolean buffering;
  /**
   * -1 means no seek is pending. seek stores whole milliseconds, and loop clears the value after
   * acting on it.
   */
  private long seekRequestedToMs = -1;
  private int chunkIndex;
  private boolean inputDone;
  /**
   * Starts at -1 so that the first unforced report passes the 0.25 s throttle.
   */
  private float currentTime = -1.0f;
  private int width;
  private int height;

  public VideoChunksDecoderThread(Context context, VideoChunks videoChunks, SurfaceTexture surfaceTexture, ReactEffectVideoView view) {
    this.context = context;
    this.videoChunks = videoChunks;
    this.surfaceTexture = surfaceTexture;
    this.view = view;
  }

  @Override
  public void run() {
    // The format must be set before the thread starts; it gives the size and the decoder's MIME
    // type.
    MediaFormat format = videoChunks.getFormat();
    width = format.getInteger(MediaFormat.KEY_WIDTH);
    height = format.getInteger(MediaFormat.KEY_HEIGHT);
    float durationSeconds = videoChunks.getDuration() / 1000.0f;
    mainHandler.post(() -> view.dispatchOnLoad(durationSeconds));
    updateAspectRatio();

    try {
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      surface = new Surface(surfaceTexture);
      decoder.configure(format, surface, null, 0);
      decoder.start();
      // Looper.prepare must come before the handler, which takes this thread's Looper.
      Looper.prepare();
      handler = new DecoderThreadHandler(this);
      // ready is set under startLock only after the handler exists, so a caller returning from
      // waitUntilReady gets a non-null handler.
      synchronized (startLock) {
        ready = true;
        startLock.notify(); // signal waitUntilReady()
      }
      // Looper.loop returns only after shutdown quits the Looper. The finally block then releases
      // the decoder and the surface.
      Looper.loop();
    } catch (IOException ioe) {
      Log.e(TAG, "IOException: " + ioe);
    } finally {
      if (decoder != null) {
        decoder.stop();
        decoder.release();
      }
      if (surface != null) {
        surface.release();
      }
      synchronized (startLock) {
        ready = false;
      }
    }
  }

  @Override
  public DecoderThreadHandler getHandler() {
    return handler;
  }

  /**
   * Blocks until the decoder is ready.
   */
  public void waitUntilReady() {
    synchronized (startLock) {
      while (!ready) {
        try {
          startLock.wait();
        } catch (InterruptedException ie) { /* not expected */ }
      }
    }
  }

  @Override
  public void loop() {
    if (shutdownFlag) {
      return;
    }
    if (paused) {
      // While paused, loop keeps polling by reposting itself. It also resets the pace, so the
      // first frame after resuming does not rush to make up the paused time.
      frameCallback.loopReset();
      handler.sendLoop();
      return;
    }
    if (seekRequestedToMs != -1) {
      // Decoding starts again from the last key frame at or before the requested time.
      long seekUs = seekRequestedToMs * 1000;
      chunkIndex = 0;
      // For example, with chunks at 0 s (key), 0.5 s, 1.0 s (key) and 1.5 s, a seek to 1.2 s stops
      // the scan at 1.5 s with chunkIndex 2. With no key frame in range, chunkIndex stays 0.
      for (int i = 0; i < videoChunks.getNumChunks() && videoChunks.getChunkTime(i) <= seekUs; i++) {
        if ((videoChunks.getChunkFlags(i) & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
          chunkIndex = i;
        }
      }
      inputDone = false;
      // flush drops frames already queued in the decoder, so none from before the seek is drawn.
      decoder.flush();
      frameCallback.loopReset();
      reportCurrentTime(seekUs, true);
      seekRequestedToMs = -1;
    }

    if (!inputDone) {
      feed();
    }

    // Negative statuses, such as no frame yet or a format change, skip straight to reposting.
    int status = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
    if (status >= 0) {
      boolean doRender = info.size != 0;
      if (doRender) {
        // preRender may sleep before the release, so the frame appears at its pace.
        frameCallback.preRender(info.presentationTimeUs);
      }
      decoder.releaseOutputBuffer(status, doRender);
      if (doRender) {
        reportCurrentTime(info.presentationTimeUs, false);
        frameCallback.postRender();
      }
      if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        Log.d(TAG, "Reached EOS, looping");
        // At end of stream, playback starts over from the first chunk with a fresh pace and a
        // forced report of 0.
        chunkIndex = 0;
        inputDone = false;
        decoder.flush();
        frameCallback.loopReset();
        reportCurrentTime(0, true);
      }
    }

    handler.sendLoop();
  }

  private void feed() {
    if (chunkIndex >= videoChunks.getNumChunks()) {
      // Every chunk so far is queued and the stream has not ended: wait for the encoder.
      setBuffering(true);
      try {
        Thread.sleep(BUFFERING_WAIT_MS);
      } catch (InterruptedException ie) { /* not expected */ }
      return;
    }
    setBuffering(false);
    int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
    // chunkIndex advances only after a chunk is queued, so when no input buffer is free the same
    // chunk is tried on the next step.
    if (index < 0) {
      return;
    }
    int size = videoChunks.getChunkData(chunkIndex, decoder.getInputBuffer(index));
    // Only the end-of-stream flag reaches the decoder; key frame and other flags are dropped.
    int flags = videoChunks.getChunkFlags(chunkIndex) & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
    decoder.queueInputBuffer(index, 0, size, videoChunks.getChunkTime(chunkIndex), flags);
    inputDone = flags != 0;
    chunkIndex++;
  }

  private void setBuffering(boolean buffering) {
    // Only changes are posted, so the view gets one event per switch.
    if (this.buffering == buffering) {
      return;
    }
    this.buffering = buffering;
    mainHandler.post(() -> view.dispatchOnBuffering(buffering));
  }

  private void reportCurrentTime(long presentationTimeUs, boolean force) {
    float currentTime = presentationTimeUs / 1000000.0f;
    // Same throttle as UriDecoderThread: forced, at 0, or more than 0.25 s after the last report.
    if (!force && currentTime != 0.0f && currentTime <= this.currentTime + 0.25) {
      return;
    }
    this.currentTime = currentTime;
    mainHandler.post(() -> view.dispatchOnProgress(currentTime));
  }

  @Override
  public void shutdown() {
    Log.d(TAG, "shutdown");
    shutdownFlag = true;
    // Quitting makes run's Looper.loop return, and shutdownFlag makes any later loop call return
    // at once.
    Looper.myLooper().quit();
  }

  @Override
  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  @Override
  public void seek(float seekTime) {
    // For example, 2.5 s becomes 2500 ms; the seek itself happens at the next loop step.
    this.seekRequestedToMs = (long) Math.floor(seekTime * 1000);
  }

  @Override
  public void updateAspectRatio() {
    mainHandler.post(() -> view.adjustAspectRatio(width, height));
  }
}
