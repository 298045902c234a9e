package ai.plank.retrocam.renderer;

import ai.plank.retrocam.ReactEffectVideoView;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays a video from a Uri onto a SurfaceTexture on its own Looper. It restarts from the beginning
 * at end of stream and reports duration, aspect ratio and playback time to the view on the main
 * thread.
 */
public class UriDecoderThread extends Thread implements DecoderThread {
  private static final String TAG = "UriDecoder";
  private static final boolean VERBOSE = true;

  private final Context context;
  private final Uri videoUri;
  private final SurfaceTexture surfaceTexture;

  private final SpeedControlCallback frameCallback;

  // Declare this here to reduce allocations.
  private MediaCodec.BufferInfo info;

  // May be set/read by different threads.
  private boolean paused;
  private boolean shutdownFlag;

  private MediaCodec decoder;
  private MediaExtractor extractor;
  private Surface surface;
  /**
   * -1 means no seek is pending. Any other value is consumed by the next loop() pass.
   */
  private long seekRequestedToMs;
  private MediaFormat format;
  private int trackIndex;
  private int width;
  private int height;
  private DecoderThreadHandler handler;
  private boolean outputDone;
  private int inputChunk;
  private boolean inputDone;
  private ByteBuffer[] decoderInputBuffers;
  private ByteBuffer[] decoderOutputBuffers;
  private boolean ready;
  /**
   * Holds the last reported time in seconds. It starts at -1 so the first report is never
   * throttled.
   */
  private float currentTime;
  private final ReactEffectVideoView view;

  // How long to wait for the next buffer to become available.
  private final int TIMEOUT_USEC = 1000;

  private Object startLock = new Object();

  public UriDecoderThread(final Context context, final Uri videoUri, final SurfaceTexture surfaceTexture, final ReactEffectVideoView view) {
    super();
    seekRequestedToMs = -1;
    ready = false;
    shutdownFlag = false;
    this.context = context;
    this.videoUri = videoUri;
    this.surfaceTexture = surfaceTexture;
    frameCallback = new SpeedControlCallback();
    paused = false;
    this.currentTime = -1.0f;
    this.view = view;
  }

  @Override
  public void run() {
    try {
      decode();
    } catch (IOException ioe) {
      Log.e(TAG, "IOException: " + ioe);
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

  /**
   * Decodes video from a Uri and sends the output to a Surface.  Runs the thread's looper
   * until it is told to quit, looping the video at end-of-stream.
   */
  private void decode() throws IOException {
    reportDuration();

    extractor = new MediaExtractor();
    extractor.setDataSource(context, videoUri, null);

    int numTracks = extractor.getTrackCount();
    for (int i = 0; i < numTracks; i++) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      // The first track whose MIME contains "video/" is used. If none matches, format stays null
      // and reading its width throws.
      if (mime.contains("video/")) {
        this.format = format;
        trackIndex = i;

        extractor.selectTrack(i);
        break;
      }
    }

    width = format.getInteger(MediaFormat.KEY_WIDTH);
    height = format.getInteger(MediaFormat.KEY_HEIGHT);

    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
      int rotation = format.getInteger(MediaFormat.KEY_ROTATION);

      // Width and height are swapped so the view gets the displayed shape. For example, a
      // 1920x1080 track with rotation 90 is reported as 1080x1920.
      if(rotation == 90 || rotation == 270){
        int w = width;
        width = height;
        height = w;
      }

    }

    updateAspectRatio();

    try {
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      // Configuration is retried, with a new Surface each time, until it stops throwing
      // IllegalArgumentException. Any other exception goes straight to the finally block.
      while (true) {

        try {
          surface = new Surface(this.surfaceTexture);
          decoder.configure(format, surface, null, 0);
          decoder.start();
          break;
        } catch (IllegalArgumentException e){
          Log.d(TAG,e.toString());
          surface.release();
        }
      }

      decoderInputBuffers = decoder.getInputBuffers();
      decoderOutputBuffers = decoder.getOutputBuffers();
      info = new MediaCodec.BufferInfo();

      inputChunk = 0;
      outputDone = false;
      inputDone = false;
      // The looper and handler are created only after the decoder has started, so messages never
      // reach a half-built decoder.
      Looper.prepare();
      handler = new DecoderThreadHandler(this);
      synchronized (startLock) {
        ready = true;
        startLock.notify(); // signal waitUntilReady()
      }

      // Blocks until the looper is told to quit.
      Looper.loop();
    } finally {
      // release everything we grabbed
      if (decoder != null) {
        decoder.stop();
        decoder.release();
        decoder = null;
      }
      if (extractor != null) {
        extractor.release();
      }
      if (surface != null) {
        surface.release();
      }

      synchronized (startLock) {
        ready = false;
      }
    }
  }

  // Used by the scrubber and the looper.
  @Override
  public void loop() {
    if (shutdownFlag) {
      return;
    }
    if (outputDone) {
      // Nothing to do.
      return;
    }
    // While paused, nothing is decoded, but the message is still re-posted so that resuming needs
    // no new post.
    if (paused) {
      frameCallback.loopReset();
      handler.sendLoop();
      return;
    }

    // If a seek was requested, seek.
    if (seekRequestedToMs != -1) {
      // The requested milliseconds are converted to microseconds. flush() drops frames already
      // queued from before the seek, an end of stream among them, so input feeding restarts. The
      // requested time is reported unthrottled.
      extractor.seekTo(seekRequestedToMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      inputDone = false;
      decoder.flush();
      frameCallback.loopReset();
      reportCurrentTime(seekRequestedToMs * 1000, true);
      seekRequestedToMs = -1;
    }

    // Feed more data to the decoder, if the buffer is ready.
    if (!inputDone) {
      int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
      if (inputBufIndex >= 0) {
        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
        int chunkSize = extractor.readSampleData(inputBuf, 0);
        if (chunkSize < 0) {
          // End of stream -- send empty frame with EOS flag set.
          decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          inputDone = true;
          if (VERBOSE) {
            Log.d(TAG, "sent input EOS");
          }
        } else {
          if (extractor.getSampleTrackIndex() != trackIndex) {
            Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() +
                    ", expected " + trackIndex);
          }
          long presentationTimeUs = extractor.getSampleTime();
          decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                  presentationTimeUs, 0 /*flags*/);
          if (VERBOSE) {
            Log.d(TAG, "submitted frame " + inputChunk + " to dec, size=" +
                    chunkSize);
          }
          inputChunk++;
          extractor.advance();
        }
      }
    }

    if (!outputDone) {
      int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
      if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // no output available yet
        if (VERBOSE) {
          Log.d(TAG, "Outputbuffer: no output from decoder available");
        }
      } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        // not important for us, since we're using Surface
        decoderOutputBuffers = decoder.getOutputBuffers();
        if (VERBOSE) {
          Log.d(TAG, "Outputbuffer: decoder output buffers changed");
        }
      } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat newFormat = decoder.getOutputFormat();
        if (VERBOSE) {
          Log.d(TAG, "Outputbuffer: decoder output format changed: " + newFormat);
        }
      } else if (decoderStatus < 0) {
        // Not expected.
        Log.d(TAG, "Outputbuffer: unexpected result from decoder.dequeuOutputBuffer: " +
                decoderStatus);
      } else { // decoderStatus >= 0
        // Expected case.  Locate the buffer and call the frame callback.
        ByteBuffer outputBuf = decoderOutputBuffers[decoderStatus];
        if (VERBOSE) {
          Log.d(TAG, "Outputbuffer: surface decoder given buffer " + decoderStatus +
                  " (size=" + info.size + ")");
        }

        boolean doRender = false;
        boolean doLoop = false;
        boolean eos = false;
        // The ByteBuffers are null references, but we still get a nonzero size for
        // the decoded data.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          if (VERBOSE) {
            Log.d(TAG, "Outputbuffer: output EOS");
          }
          eos = true;
        }
        // A zero-size buffer, such as one carrying only the EOS flag, is released without
        // rendering.
        if (info.size != 0) {
          doRender = true;
        }

        // Work out if we need to sleep.
        if (doRender && frameCallback != null) {
          // Pacing happens before the release, so the frame reaches the surface at its paced time.
          frameCallback.preRender(info.presentationTimeUs);
        }

        // Call release with true to send the frame to the Surface, which will
        // displayed at the appropriate time if we successfully slept.
        decoder.releaseOutputBuffer(decoderStatus, doRender);

        reportCurrentTime(info.presentationTimeUs, false);

        if(doRender && frameCallback != null){
          frameCallback.postRender();
        }

        if (eos) {
          Log.d(TAG, "Reached EOS, looping");
          doLoop = true;
        }

        // At end of stream, playback rewinds to time 0 and input feeding restarts. outputDone
        // stays false, so the video loops.
        if (doLoop) {
          // Seek back to the start of the video.
          inputChunk = 0;
          extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
          inputDone = false;     // allow us to feed again
          decoder.flush();       // reset decoder state
          frameCallback.loopReset();
          reportCurrentTime(0, true);
        }
      }
    }

    // We're not done yet, loop again.
    handler.sendLoop();
  }

  private void reportCurrentTime(long presentationTimeUs, boolean force) {
    float currentTime = presentationTimeUs / 1000000.0f;

    // Reports only when forced, at time 0, or when time has advanced more than 0.25 s. For
    // example, with a last report of 1.0 s, 1.2 s is skipped and 1.3 s is sent.
    if(!force && (currentTime != 0.0f) && currentTime <= (this.currentTime + 0.25)){
      // Don't report time too often, only report when time differs more than this.
      return;
    }

    this.currentTime = currentTime;

    Log.d(TAG, "Presentation time: " + currentTime + "s");
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(() -> view.dispatchOnProgress(this.currentTime));
  }

  /**
   * Tells the thread to shut down.
   */
  @Override
  public void shutdown() {
    Log.d(TAG, "shutdown");
    shutdownFlag = true;
    // myLooper() is the caller's looper, so this must run on the decoder thread to end
    // Looper.loop() in decode().
    Looper.myLooper().quit();
  }

  /**
   * Sets the paused flag.
   */
  @Override
  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  /**
   * Queues up a seek request.  Called from arbitrary thread.
   */
  @Override
  public void seek(final float seekTime) {
    Log.d(TAG, "Seek to " + seekTime);
    // Fractions of a millisecond are dropped, so 2.5f becomes 2500 ms. The seek happens on the
    // next loop() pass.
    this.seekRequestedToMs = (long) Math.floor(seekTime * 1000);
  }

  private void reportDuration() throws IOException {
    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
    metaRetriever.setDataSource(context, videoUri);

    String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    metaRetriever.release();

    Handler mainHandler = new Handler(Looper.getMainLooper());
    // The metadata duration is in milliseconds, so 12345 becomes 12.345 s. It is 0 when the file
    // does not give it.
    float durationSeconds = duration == null ? 0 : Long.parseLong(duration) / 1000.0f;
    mainHandler.post(() -> this.view.dispatchOnLoad(durationSeconds));
  }

  @Override
  public void updateAspectRatio(){
    Handler mainHandler = new Handler(Looper.getMainLooper());
    // The lambda reads width and height when it runs on the main thread.
    mainHandler.post(() -> this.view.adjustAspectRatio(width, height));
  }

}
