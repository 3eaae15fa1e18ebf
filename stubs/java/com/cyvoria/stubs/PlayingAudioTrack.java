package com.cyvoria.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output, for the start and the tests (robolectric.properties
 * names it): Robolectric's AudioTrack counts what it is given as played at once; this one plays it
 * at the pace of app time and takes no more than its buffer holds, as a device does.
 */
@Implements(AudioTrack.class)
public class PlayingAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long written;
    private long anchorFrames;
    private long anchorTime;
    private boolean playing;

    private long head() {
        long played = playing ? (SystemClock.elapsedRealtime() - anchorTime) * track.getSampleRate() / 1000 : 0;
        return Math.min(written, anchorFrames + played);
    }

    /** Restarts the count from where the head is now, so that an underrun does not skip ahead. */
    private void anchor() {
        anchorFrames = head();
        anchorTime = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        anchor();
        playing = true;
    }

    @Implementation
    protected void native_pause() {
        anchor();
        playing = false;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        written = anchorFrames = 0;
        anchorTime = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return accepted(super.native_write_byte(data, offset, room(size), format, blocking));
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return accepted(super.native_write_native_bytes(data, position, room(size), format, blocking));
    }

    private int room(int size) {
        anchor();
        long free = (track.getBufferSizeInFrames() - (written - head())) * frameSize();
        return (int) Math.max(0, Math.min(size, free - free % frameSize()));
    }

    private int accepted(int bytes) {
        if (bytes > 0) written += bytes / frameSize();
        return bytes;
    }

    private int frameSize() {
        int format = track.getAudioFormat();
        int bytes = format == AudioFormat.ENCODING_PCM_8BIT ? 1
            : format == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3
            : format == AudioFormat.ENCODING_PCM_FLOAT || format == AudioFormat.ENCODING_PCM_32BIT ? 4 : 2;
        return bytes * track.getChannelCount();
    }
}
