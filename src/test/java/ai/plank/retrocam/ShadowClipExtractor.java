/*
 * Replaces MediaExtractor with clips registered by addClip. Each URI maps to a video track, plus
 * an audio track when asked, and a frame count, and the same facts go into
 * ShadowMediaMetadataRetriever. An instance learns its clip in setDataSource. From then on
 * getSampleTime, readSampleData, advance and seekTo move one sample index at 10 fps, whichever
 * track is selected. The maps are ConcurrentHashMaps, so clips may be added while other threads
 * open them. reset empties the maps, after which no clip opens.
 */
package ai.plank.retrocam;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device stand-in for MediaExtractor (Robolectric's keeps no sample times and cannot seek): the
 * clips that addClip describes, one sample a frame, each filled with its own index.
 */
@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
    /**
     * Bytes in each sample, in every track, audio included.
     */
    static final int SAMPLE_SIZE = 64;
    /**
     * Every clip runs at 10 fps, so frame n is at n * 100000 µs.
     */
    static final int FPS = 10;
    private static final Map<String, List<MediaFormat>> clips = new ConcurrentHashMap<>();
    private static final Map<String, Integer> frameCounts = new ConcurrentHashMap<>();

    private List<MediaFormat> tracks;
    private int frames;
    private int selected;
    /**
     * Current sample index, starting at 0 and shared by all tracks of this instance.
     */
    private int sample;

    /** Tells the device what the clip at uri holds: a video track and, with audio, an audio track. */
    static void addClip(Context context, Uri uri, int width, int height, int frames, boolean audio) {
        List<MediaFormat> tracks = new ArrayList<>();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        tracks.add(video);
        if (audio) {
            tracks.add(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        }
        clips.put(uri.toString(), tracks);
        frameCounts.put(uri.toString(), frames);
        DataSource source = DataSource.toDataSource(context, uri);
        // Duration in ms with integer division: 30 frames give 3000, 5 give 500.
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, frames * 1000 / FPS);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, 2000000);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, frames);
        // Set directly because the helper below takes only ints.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
    }

    private static void addMetadata(DataSource source, int key, int value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, String.valueOf(value));
    }

    @Resetter
    public static void reset() {
        clips.clear();
        frameCounts.clear();
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Keyed by uri.toString(), so the URI must match the one given to addClip exactly.
        tracks = clips.get(uri.toString());
        if (tracks == null) {
            throw new IOException("No clip at " + uri);
        }
        frames = frameCounts.get(uri.toString());
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = index;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return selected;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        // -1 past the last frame is the end-of-stream signal that MediaExtractor gives.
        if (sample >= frames) {
            return -1;
        }
        buffer.clear();
        // After clear() the limit is the capacity, and writing starts at offset.
        buffer.position(offset);
        for (int i = 0; i < SAMPLE_SIZE; i++) {
            // Each byte holds the sample index cast to byte, so sample 3 gives 64 bytes of 3.
            buffer.put((byte) sample);
        }
        return SAMPLE_SIZE;
    }

    @Implementation
    protected long getSampleTime() {
        // In µs: sample 4 is at 400000.
        return sample * 1000000L / FPS;
    }

    @Implementation
    protected boolean advance() {
        // Returns false on reaching index frames, for example going from 4 to 5 with 5 frames; the
        // next readSampleData then returns -1.
        return ++sample < frames;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Truncates to the frame at or before timeUs, whatever the mode: 1500000 µs gives sample
        // 15.
        sample = (int) (timeUs * FPS / 1000000L);
    }

    @Implementation
    protected void release() {
    }
}
