package ai.plank.retrocam.renderer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the input video and the overlay video side by side onto their own surfaces. Each input
 * frame brings an overlay frame along; the overlay starts again when it ends first.
 */
public class DoubleDecoder {
  private static final long TIMEOUT_USEC = 10000;

  private final Clip input;
  private final Clip overlay;

  public DoubleDecoder(Context context, Uri inputUri, Uri overlayUri, Surface inputSurface, Surface overlaySurface) throws IOException {
    input = new Clip(context, inputUri, inputSurface);
    overlay = new Clip(context, overlayUri, overlaySurface);
  }

  /**
   * Queues the next sample of each clip whose decoder has room for it.
   */
  public void feed() {
    input.feed();
    overlay.feed();
  }

  /**
   * Sends the next decoded input frame, and an overlay frame with it, to their surfaces.
   * Returns true when an input frame was sent.
   */
  public boolean forward() {
    if (!input.render()) {
      return false;
    }
    overlay.render();
    if (overlay.outputDone) {
      overlay.rewind();
    }
    return true;
  }

  /**
   * True once the input has reached its end of stream.
   */
  public boolean isDone() {
    return input.outputDone;
  }

  public void release() {
    input.release();
    overlay.release();
  }

  private static class Clip {
    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec decoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean inputDone;
    private boolean outputDone;

    Clip(Context context, Uri uri, Surface surface) throws IOException {
      extractor.setDataSource(context, uri, null);
      MediaFormat format = null;
      for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
        if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
          format = extractor.getTrackFormat(i);
          extractor.selectTrack(i);
        }
      }
      if (format == null) {
        throw new IOException("No video track in " + uri);
      }
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      decoder.configure(format, surface, null, 0);
      decoder.start();
    }

    void feed() {
      if (inputDone) {
        return;
      }
      int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
      if (index < 0) {
        return;
      }
      ByteBuffer buffer = decoder.getInputBuffer(index);
      int size = extractor.readSampleData(buffer, 0);
      if (size < 0) {
        decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        inputDone = true;
      } else {
        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
      }
    }

    /**
     * Releases the next decoded frame to the surface. Returns true when a frame was drawn.
     */
    boolean render() {
      int index = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
      if (index < 0) {
        // No frame yet, or a format or buffers change.
        return false;
      }
      boolean doRender = info.size != 0;
      decoder.releaseOutputBuffer(index, doRender);
      outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      return doRender;
    }

    void rewind() {
      extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      decoder.flush();
      inputDone = false;
      outputDone = false;
    }

    void release() {
      decoder.stop();
      decoder.release();
      extractor.release();
    }
  }
}
