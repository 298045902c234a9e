package ai.plank.retrocam.renderer;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The encoded chunks of a render in progress, with their format: the encoder adds them and the
 * preview decoder plays them. Safe to use from any thread.
 */
public class VideoChunks {
  private static class Chunk {
    final byte[] data;
    final int flags;
    final long presentationTimeUs;

    Chunk(byte[] data, int flags, long presentationTimeUs) {
      this.data = data;
      this.flags = flags;
      this.presentationTimeUs = presentationTimeUs;
    }
  }

  private final List<Chunk> chunks = new ArrayList<>();
  private MediaFormat format;
  private long durationMs;
  private int framerate;

  public synchronized void setFormat(MediaFormat format) {
    this.format = format;
  }

  public synchronized MediaFormat getFormat() {
    return format;
  }

  public synchronized void setDuration(long durationMs) {
    this.durationMs = durationMs;
  }

  public synchronized long getDuration() {
    return durationMs;
  }

  public synchronized void setFramerate(int framerate) {
    this.framerate = framerate;
  }

  /**
   * Copies the buffer's remaining bytes as a new chunk.
   */
  public synchronized void addChunk(ByteBuffer buffer, int flags, long presentationTimeUs) {
    byte[] data = new byte[buffer.remaining()];
    buffer.duplicate().get(data);
    chunks.add(new Chunk(data, flags, presentationTimeUs));
  }

  public synchronized int getNumChunks() {
    return chunks.size();
  }

  /**
   * Puts chunk index into dest from its start and returns its size.
   */
  public synchronized int getChunkData(int index, ByteBuffer dest) {
    byte[] data = chunks.get(index).data;
    dest.clear();
    dest.put(data);
    return data.length;
  }

  public synchronized int getChunkFlags(int index) {
    return chunks.get(index).flags;
  }

  public synchronized long getChunkTime(int index) {
    return chunks.get(index).presentationTimeUs;
  }
}
