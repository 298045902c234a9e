package ai.plank.retrocam.renderer;

import ai.plank.retrocam.ReactEffectVideoView;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AVC encoder fed through its input surface, writing into an mp4 muxer and into the
 * VideoChunks that the view previews while the render runs.
 */
public class VideoEncoderCore {
  private static final String TAG = "VideoEncoderCore";
  private static final String MIME_TYPE = "video/avc";
  private static final int IFRAME_INTERVAL = 1;
  private static final long TIMEOUT_USEC = 10000;
  // At end of stream, the drain gives up after this many silent waits of TIMEOUT_USEC.
  private static final int MAX_SILENT_WAITS = 50;

  private final MediaCodec encoder;
  private final Surface inputSurface;
  private final MediaMuxer muxer;
  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  private final MediaFormat audioFormat;
  private final VideoChunks videoChunks;
  private final ReactEffectVideoView view;
  private int videoTrack = -1;
  private int audioTrack = -1;
  private boolean muxerStarted;

  public VideoEncoderCore(int width, int height, int bitRate, int frameRate, File outputFile, MediaFormat audioFormat, VideoChunks videoChunks, ReactEffectVideoView view) throws IOException {
    this.audioFormat = audioFormat;
    this.videoChunks = videoChunks;
    this.view = view;

    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

    encoder = MediaCodec.createEncoderByType(MIME_TYPE);
    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    inputSurface = encoder.createInputSurface();
    encoder.start();

    // The tracks are added once the encoder gives its output format.
    muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
  }

  public Surface getInputSurface() {
    return inputSurface;
  }

  public MediaMuxer getMuxer() {
    return muxer;
  }

  public int getOutputAudioTrack() {
    return audioTrack;
  }

  /**
   * Writes what the encoder has produced to the muxer and to videoChunks. With endOfStream, it
   * signals the end first and drains until the encoder's end of stream, or until the encoder
   * stays silent.
   */
  public void drainEncoder(boolean endOfStream) {
    if (endOfStream) {
      encoder.signalEndOfInputStream();
    }
    int silentWaits = 0;
    while (true) {
      int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
      if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream || ++silentWaits >= MAX_SILENT_WAITS) {
          break;
        }
      } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        startMuxer(encoder.getOutputFormat());
      } else if (status >= 0) {
        silentWaits = 0;
        ByteBuffer data = encoder.getOutputBuffer(status);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
          data.position(bufferInfo.offset);
          data.limit(bufferInfo.offset + bufferInfo.size);
          if (bufferInfo.size != 0) {
            muxer.writeSampleData(videoTrack, data, bufferInfo);
          }
          videoChunks.addChunk(data, bufferInfo.flags, bufferInfo.presentationTimeUs);
        }
        // Codec config is left out: the format handed on above carries it.
        encoder.releaseOutputBuffer(status, false);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          break;
        }
      }
    }
  }

  private void startMuxer(MediaFormat format) {
    Log.d(TAG, "encoder output format: " + format);
    videoTrack = muxer.addTrack(format);
    if (audioFormat != null) {
      audioTrack = muxer.addTrack(audioFormat);
    }
    muxer.start();
    muxerStarted = true;
    videoChunks.setFormat(format);
    // The view previews the chunks while the render goes on.
    new Handler(Looper.getMainLooper()).post(() -> view.startVideoChunksPlayback(videoChunks));
  }

  public void release() {
    encoder.stop();
    encoder.release();
    if (muxerStarted) {
      muxer.stop();
    }
    muxer.release();
  }
}
