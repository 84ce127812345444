package com.valsazo.khmersong;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Robolectric's AudioTrack plays each byte the moment it is written. This one, as a device's,
 * takes no more than its buffer holds while it is not playing. Otherwise a buffering player
 * drains all it has loaded into the paused track while its position stands still, counts that
 * load as far enough ahead, stops loading and waits for ever.
 */
@Implements(AudioTrack.class)
public class BufferedAudioTrackShadow extends ShadowAudioTrack {

    /**
     * Bytes taken while the track was not playing, counted from the last play() or flush().
     */
    @RealObject
    private AudioTrack track;
    private int held;

    @Implementation(minSdk = 29)
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            // Takes only the room left. For example, 1024 frames of 4 bytes with 4000 held leaves
            // room for 96 more bytes.
            size = Math.min(size, track.getBufferSizeInFrames() * track.getFormat().getFrameSizeInBytes() - held);
            held += size;
        }
        // A full buffer takes nothing, and the real write is skipped.
        return size <= 0 ? 0 : super.native_write_native_bytes(data, position, size, format, blocking);
    }

    @Implementation
    @Override
    protected void play() {
        // While playing, writes pass through whole, so the count starts again.
        held = 0;
        super.play();
    }

    @Implementation
    @Override
    protected void flush() {
        // A flush empties the buffer, so nothing is held any more.
        held = 0;
        super.flush();
    }
}
