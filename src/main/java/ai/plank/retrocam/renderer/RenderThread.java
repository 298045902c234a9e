/*
 * Decodes an input video and an effect overlay video together, draws each pair of frames into one
 * picture with a two-texture GL program, and encodes the result into a temporary 750x1334 MP4 in
 * the external cache. run() reads the input's size, rotation, bit rate, frame rate and audio
 * format, builds the encoder, the EGL surface and both decoders, then signals waitUntilReady() and
 * runs a Looper. loop() reschedules itself through the handler until the decoder is done and then
 * quits that Looper. After that, run() muxes audio on a helper thread, stops recording, releases
 * GL and the decoders, and polls the output file until it reports video before posting completion
 * to the view.
 */
package ai.plank.retrocam.renderer;

import ai.plank.retrocam.ReactEffectVideoView;
import ai.plank.retrocam.renderer.gles.DoubleTextureProgram;
import ai.plank.retrocam.renderer.gles.EglCore;
import ai.plank.retrocam.renderer.gles.OverlayInfo;
import ai.plank.retrocam.renderer.gles.WindowSurface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class RenderThread extends Thread {

  /**
   * Set in run() from the input's video track and read by drawGl() to space frame timestamps.
   */
  private int frameRate;
  private static final String TAG = "RenderThread";
  private final Context context;
  private File outputFile = null;
  private volatile RenderHandler handler;
  private Uri inputVideoUri, overlayVideoUri;
  /**
   * Guards the ready and shutdownFlag handoff between run() and waitUntilReady().
   */
  private Object startLock = new Object();
  private boolean ready = false;
  /**
   * Set by shutdown() or when the decoders cannot be made; loop(), waitUntilReady() and the end of
   * run() all check it.
   */
  private boolean shutdownFlag = false;
  private final VideoEffect effect;
  private final VideoChunks videoChunks;

  private EglCore eglCore;
  private TextureMovieEncoder2 videoEncoder;
  private WindowSurface inputWindowSurface;
  private final String outputFilename;

  private DoubleTextureProgram program;

  private SurfaceTexture inputSurfaceTexture;
  private SurfaceTexture overlaySurfaceTexture;
  private DoubleDecoder doubleDecoder;
  /**
   * Number of frames rendered so far; it drives both the presentation timestamps and the progress
   * percentage.
   */
  private int frameIndex = 0;

  private Surface inputSurface;
  private Surface overlaySurface;
  private ReactContext reactContext;
  private String effectKey;
  private final ReactEffectVideoView view;
  private int frameCount;
  private AudioDecodeEncodeMux audioDecodeEncodeMux;
  private MediaFormat audioFormat;

  public RenderThread(Context context, ReactContext reactContext, VideoEffect effect, Uri inputVideoUri, String effectKey, VideoChunks videoChunks, ReactEffectVideoView view){
    super();
    this.context = context;
    this.reactContext = reactContext;
    this.effectKey = effectKey;
    this.videoChunks = videoChunks;
    this.view = view;
    // The random name is passed to createTempFile as the prefix, with ".mp4" as the suffix.
    outputFilename = UUID.randomUUID().toString()+".mp4";

    this.inputVideoUri = inputVideoUri;
    this.overlayVideoUri = effect.getUri();
    File cacheDir = context.getExternalCacheDir();
    try
    {
      // If this throws, outputFile keeps its null value.
      outputFile = File.createTempFile(outputFilename, ".mp4", cacheDir);
    }
    catch (IOException e)
    {
        e.printStackTrace();
    }

    this.effect = effect;
  }

  /**
   * Returns the render thread's Handler.  This may be called from any thread.
   */
  public RenderHandler getHandler() {
    // Null until run() has assigned it.
    return handler;
  }

  @Override
  public void run() {
    // setProgressBar only writes to the log.
    setProgressBar(0);

    // The Looper must exist on this thread before the handler is built and before Looper.loop()
    // runs it.
    Looper.prepare();
    handler = new RenderHandler(this);
    // The EGL context must exist before the WindowSurface is built on it.
    prepareGl();
      MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
      mediaMetadataRetriever.setDataSource(context, inputVideoUri);
      int width = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      int height = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      Log.d(TAG, "VIDEO_DIM W" + width);
      Log.d(TAG, "VIDEO_DIM H" + height);
      int bitRate = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
      String rotationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      int rotation = Integer.valueOf(rotationString);
      Log.d(TAG, "VIDEO_ROTATION " + rotation);

      String frameCountString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
      // frameCount is the divisor for the progress percentage in loop(). It is 0, and no progress
      // is reported, when the file does not give it.
      frameCount = frameCountString == null ? 0 : Integer.valueOf(frameCountString);
      Log.d(TAG, "FRAME COUNT " + frameCount);
      String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      videoChunks.setDuration(duration == null ? 0 : Long.parseLong(duration));

      // release() declares IOException from API 29 on.
      try {
          mediaMetadataRetriever.release();
      } catch (IOException e) {
          e.printStackTrace();
      }

      MediaExtractor mediaExtractor = new MediaExtractor();
      // Default used when no video track gives KEY_FRAME_RATE; if several video tracks give one,
      // the last one wins.
      frameRate = 24;
      try {
          mediaExtractor.setDataSource(context, inputVideoUri, null);
          int numTracks = mediaExtractor.getTrackCount();
          for (int i = 0; i < numTracks; ++i) {
              MediaFormat format = mediaExtractor.getTrackFormat(i);
              if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                  if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                      frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                  }
              }
          }
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          mediaExtractor.release();
      }

      // This rate goes to videoChunks, the encoder and the frame timestamps in drawGl.
      videoChunks.setFramerate(frameRate);

      try{
          // Audio is optional: on any failure audioFormat stays null, the encoder gets null, and
          // no audio thread runs later.
          audioDecodeEncodeMux=new AudioDecodeEncodeMux(context, inputVideoUri);
          audioFormat = audioDecodeEncodeMux.getInputFormat();
          Log.d(TAG, "audioFormat: " + audioFormat);

      } catch (Exception e){
          Log.d(TAG, "no audioFormat: " + audioFormat);
          Log.d(TAG, "error" + e.toString());
      }

      VideoEncoderCore encoderCore;
      try{
        // The output size is fixed at 750x1334 whatever the input size; only the bit rate and
        // frame rate come from the input.
        encoderCore = new VideoEncoderCore(750, 1334, bitRate, frameRate, outputFile, audioFormat, videoChunks, this.view);
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }

      inputWindowSurface = new WindowSurface(eglCore, encoderCore.getInputSurface(), true);
      videoEncoder = new TextureMovieEncoder2(encoderCore);

      // The context must be current before the program and its textures are created below.
      inputWindowSurface.makeCurrent();

      OverlayInfo overlayInfo = new OverlayInfo(750,1334, 15, 15, 720, 1056);

      if(effect.isSuper8()){
        overlayInfo = new OverlayInfo(750,1334, 15, 210, 720, 728);
      }

      // This check comes after the Super 8 one, so an effect that is both gets the borderless
      // values.
      if(effect.isBorderless()){
        overlayInfo = new OverlayInfo(750, 1334, 0, 0, 750, 1334);
      }

      program = new DoubleTextureProgram(overlayInfo, width, height, rotation
      );

        // Texture 1 takes the input video and texture 2 the overlay; drawFrame receives them in
        // the same order.
        inputSurfaceTexture = new SurfaceTexture(program.getTextureId1());
        overlaySurfaceTexture = new SurfaceTexture(program.getTextureId2());

        inputSurface = new Surface(inputSurfaceTexture);
        overlaySurface = new Surface(overlaySurfaceTexture);

          try {
            doubleDecoder = new DoubleDecoder(context, inputVideoUri, overlayVideoUri, inputSurface, overlaySurface);

            // ready is set only after both decoders exist, so waitUntilReady() returns only once
            // loop() has something to drive.
            synchronized(startLock) {
                ready = true;
                startLock.notify(); // signal waitUntilReady()
            }

            Log.d(TAG, "Looper start");
            // Blocks until loop() sees the decoder is done or shutdown() quits the Looper.
            Looper.loop();
            Log.d(TAG, "Looper over");

            try{
              if(audioFormat != null) {
                // Audio muxing is skipped when the loop ended through shutdown().
                if(!shutdownFlag) {
                  Thread audioThread = new Thread(new Runnable() {
                    public void run() {
                      // The audio writer shares the video encoder's muxer and writes to the audio
                      // track the encoder set up.
                      audioDecodeEncodeMux.setMuxer(encoderCore.getMuxer());

                      try {
                        audioDecodeEncodeMux.run(encoderCore.getOutputAudioTrack());
                      } catch (Exception e) {

                      }
                    }
                  });
                  audioThread.start();
                  // The render thread waits here until all audio has been written.
                  audioThread.join();
                }
              }
            } catch(Exception e){

            }

            // Runs after audioThread.join(), so the audio writer has finished with the encoder's
            // muxer before recording stops.
            videoEncoder.stopRecording();
          } catch (IOException e) {
            // The decoders could not be made: the thread ends as after a shutdown, letting
            // waitUntilReady return, and releases the encoder, which has nothing to drain.
            Log.e(TAG, "IOException: " + e);
            synchronized(startLock) {
              shutdownFlag = true;
              startLock.notify();
            }
            encoderCore.release();
          }

        // The encoder surface and EGL go first, then the decoders, then the Surfaces and their
        // SurfaceTextures.
        releaseGl();
        if (doubleDecoder != null) {
          doubleDecoder.release();
        }
        inputSurface.release();
        overlaySurface.release();
        inputSurfaceTexture.release();
        overlaySurfaceTexture.release();

    synchronized(startLock) {
      ready = false;
    }

    // After a shutdown or a decoder failure, no completion is dispatched.
    if(shutdownFlag){
      return;
    }

    // Keep looping until we can access the file.
    while(true){
      Log.d(TAG, "Checking if we can read the file...");

      MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
      metaRetriever.setDataSource(context, Uri.fromFile(outputFile));

      // The retriever is created again on each pass, because each pass reads the file as it stands
      // at that moment.
      String hasVideo = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
      try {
        metaRetriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }

      if((hasVideo != null) && hasVideo.equals("yes")){
        Log.d(TAG, "We can read the file!");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // dispatchOnRenderComplete runs on the main thread, not on this one.
        mainHandler.post(() -> this.view.dispatchOnRenderComplete(effectKey, this.outputFile));
        break; // Audio and video reader should be set up, so the file should be able to be read now.
      } else {
        try {
          Thread.sleep(100);
        } catch(Exception e){

        }
      }
    }
  }

  public void setProgressBar(int percent) {
    Log.d(TAG, "calling setProgressBar: " + percent);

    Log.d(TAG, "called setProgressBar: " + percent);
  }

  /**
   * Feeds the decoders and renders the next frame, if one is available.
   */
  public void loop() {


    if (shutdownFlag) {
      Log.d(TAG, "shutdownFlag");
      return;
    }

    // Once both streams are finished, quitting the Looper returns control to run(), which
    // finalises the file.
    if(doubleDecoder.isDone()){
      Log.d(TAG, "doubleDecoder.isDone()");

      Looper.myLooper().quit();
    } else {
      doubleDecoder.feed();

      if(doubleDecoder.forward()) {
        // frame has been rendered to the surface texture.
        // Draw it now together with the overlay
        drawGl(frameIndex);
        frameIndex = frameIndex + 1;
        // Progress is reported every 10th frame, and only when the frame count is known, which
        // also avoids division by zero. For example, frame 50 of 200 gives 5000 / 200 = 25
        // percent.
        if(frameIndex % 10 == 0 && frameCount > 0) {
          setProgressBar((frameIndex * 100) / frameCount);
        }
      }

      // Queues the next call, so frames are processed one message at a time on this thread's
      // Looper.
      handler.sendLoop();
    }
  }

  /**
   * Blocks until the render thread is ready.
   */
  public void waitUntilReady() {
    // Interrupts are ignored. ready becomes false again when run() finishes. It returns without
    // ready when the decoders could not be made.
    synchronized (startLock) {
      // The loop condition also ends on shutdownFlag, so a decoder failure does not leave callers
      // blocked.
      while (!ready && !shutdownFlag) {
        try {
          startLock.wait();
        } catch (InterruptedException ie) { /* not expected */ }
      }
    }
  }

  /**
   * Prepares EGL.
   */
  private void prepareGl() {

    /** Create a new EGL context */
    eglCore = new EglCore();
    Log.d(TAG, "glVersion " + this.eglCore.getGlVersion());
  }

  /**
   * Releases the encoder's WindowSurface and the EGL context.
   */
  private void releaseGl() {
    // The window surface is released while the context still exists; then the context is detached
    // and released.
    inputWindowSurface.release();
    eglCore.makeNothingCurrent();
    eglCore.release();
  }


  /**
   * Renders a frame and sends it to the video encoder.
   */
  private void drawGl(int frameIndex) {
    // Lets the encoder drain its pending output before the new frame is submitted.
    videoEncoder.frameAvailableSoon();

    inputWindowSurface.makeCurrent();

    final int width = inputWindowSurface.getWidth();
    final int height = inputWindowSurface.getHeight();

    // The viewport covers the whole encoder surface, whose size is taken from the surface itself.
    GLES20.glViewport(0, 0, width, height);

    program.drawFrame(inputSurfaceTexture, overlaySurfaceTexture);
    long presentationTimeUsec = computePresentationTime(frameIndex, frameRate);

    // Microseconds are multiplied by 1000 to give nanoseconds for the surface timestamp.
    inputWindowSurface.setPresentationTime(presentationTimeUsec * 1000);
    inputWindowSurface.swapBuffers();
  }

  /**
   * Generates a presentation time stamp (PTS) in microseconds for the given frame index.
   */
  private static long computePresentationTime(int frameIndex, int framerate) {
    // The long literal makes the multiplication 64-bit, so large frame indexes do not overflow.
    // For example, frame 48 at 24 fps gives 123 + 48000000 / 24 = 2000123 microseconds.
    return 123 + frameIndex * 1000000L / framerate;
  }

  /**
   * Tells the thread to stop running.
   */
  public void shutdown() {
    Log.d(TAG, "shutdown");
    shutdownFlag = true;
    // Quits the Looper of the calling thread, so it stops the render loop only when called on the
    // render thread.
    Looper.myLooper().quit();
  }
}
