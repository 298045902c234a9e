/*
 * Moves the first audio track of a clip through a decoder and an AAC encoder into one track of a
 * MediaMuxer that the caller supplies. The constructor selects the track and keeps its format.
 * setMuxer must be called before run, which writes to a muxer that is already started with the
 * given track. run loops until the encoder reports end of stream, and each pass does at most one
 * step of each stage: extractor to decoder, decoder output to encoder input, and encoder output to
 * muxer. run releases the extractor and both codecs when it ends, so an instance serves one run.
 */
package ai.plank.retrocam.renderer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Carries a clip's audio into a render: decodes it, encodes it to AAC at the same sample rate and
 * channel count, and writes it to a track of the render's muxer.
 */
public class AudioDecodeEncodeMux {
  private static final String OUTPUT_MIME = "audio/mp4a-latm";
  private static final int OUTPUT_BIT_RATE = 128000;
  private static final long TIMEOUT_USEC = 10000;

  private final MediaExtractor extractor = new MediaExtractor();
  private MediaFormat inputFormat;
  private MediaMuxer muxer;

  /**
   * Throws when the clip has no audio track.
   */
  public AudioDecodeEncodeMux(Context context, Uri uri) throws IOException {
    extractor.setDataSource(context, uri, null);
    // The loop stops at the first audio track, because inputFormat is then non-null. Only that
    // track is selected, so readSampleData returns only its samples.
    for (int i = 0; i < extractor.getTrackCount() && inputFormat == null; i++) {
      if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
        inputFormat = extractor.getTrackFormat(i);
        extractor.selectTrack(i);
      }
    }
    if (inputFormat == null) {
      // The extractor is released here because a failed constructor leaves no object to release it
      // later.
      extractor.release();
      throw new IOException("No audio track in " + uri);
    }
  }

  public MediaFormat getInputFormat() {
    return inputFormat;
  }

  public void setMuxer(MediaMuxer muxer) {
    this.muxer = muxer;
  }

  /**
   * Decodes, encodes and writes all of the audio to the muxer's track.
   */
  public void run(int track) throws IOException {
    int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    int channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    MediaFormat outputFormat = MediaFormat.createAudioFormat(OUTPUT_MIME, sampleRate, channels);
    outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_BIT_RATE);

    MediaCodec decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
    decoder.configure(inputFormat, null, null, 0);
    decoder.start();
    MediaCodec encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    encoder.start();

    MediaCodec.BufferInfo decodedInfo = new MediaCodec.BufferInfo();
    MediaCodec.BufferInfo encodedInfo = new MediaCodec.BufferInfo();
    // A decoded buffer is handed to the encoder in pieces that fit its input buffers.
    int pendingIndex = -1;
    ByteBuffer pending = null;
    // The offset where the held buffer's data begins, which is the base for each piece's time
    // offset.
    int pendingStart = 0;
    boolean extractorDone = false;
    boolean encoderDone = false;
    try {
      while (!encoderDone) {
        if (!extractorDone) {
          int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
          if (index >= 0) {
            int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
            if (size < 0) {
              // At the clip's end, an empty buffer carrying only the end-of-stream flag goes to
              // the decoder, and no more input is read.
              decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              extractorDone = true;
            } else {
              decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }

        // A new decoded buffer is taken only once the previous one is fully handed on. Negative
        // indexes, including format or buffer changes, are skipped.
        if (pendingIndex < 0) {
          int index = decoder.dequeueOutputBuffer(decodedInfo, TIMEOUT_USEC);
          if (index >= 0) {
            pendingIndex = index;
            pending = decoder.getOutputBuffer(index);
            pending.position(decodedInfo.offset);
            pending.limit(decodedInfo.offset + decodedInfo.size);
            pendingStart = decodedInfo.offset;
          }
        }

        if (pendingIndex >= 0) {
          int index = encoder.dequeueInputBuffer(TIMEOUT_USEC);
          if (index >= 0) {
            ByteBuffer encoderInput = encoder.getInputBuffer(index);
            encoderInput.clear();
            // A piece is as large as the encoder's free buffer allows. For example, 16384 decoded
            // bytes into 8192-byte encoder buffers go as two pieces.
            int size = Math.min(encoderInput.remaining(), pending.remaining());
            ByteBuffer piece = pending.duplicate();
            piece.limit(pending.position() + size);
            encoderInput.put(piece);
            // 16-bit PCM: the piece's time is its offset into the decoded buffer.
            long timeUs = decodedInfo.presentationTimeUs
                + (pending.position() - pendingStart) * 1000000L / (2L * channels * sampleRate);
            // The time is computed before the position moves, from the piece's first byte. At
            // 44100 Hz stereo, a piece starting 8192 bytes in gets 8192 * 1000000 / 176400 = 46439
            // µs past the buffer's time.
            pending.position(pending.position() + size);
            boolean last = !pending.hasRemaining();
            // Only the last piece passes on the decoder's end-of-stream flag, so the encoder sees
            // it once. An empty final decoder buffer goes as a zero-size piece that still carries
            // the flag.
            int flags = last ? decodedInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            encoder.queueInputBuffer(index, 0, size, timeUs, flags);
            if (last) {
              // The decoder buffer is returned only after its last piece, since pending reads from
              // its memory until then.
              decoder.releaseOutputBuffer(pendingIndex, false);
              pendingIndex = -1;
            }
          }
        }

        int index = encoder.dequeueOutputBuffer(encodedInfo, TIMEOUT_USEC);
        if (index >= 0) {
          // Codec config is left out: the muxer's track format carries it.
          if (encodedInfo.size != 0 && (encodedInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.writeSampleData(track, encoder.getOutputBuffer(index), encodedInfo);
          }
          encoder.releaseOutputBuffer(index, false);
          // The loop ends only through this flag; negative indexes, including output format
          // changes, are skipped.
          encoderDone = (encodedInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
      }
    } finally {
      // This cleanup also runs when a codec or the muxer throws.
      decoder.stop();
      decoder.release();
      encoder.stop();
      encoder.release();
      extractor.release();
    }
  }
}
