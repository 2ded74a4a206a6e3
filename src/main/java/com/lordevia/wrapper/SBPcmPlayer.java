/*
 * Pulls full buffers from its Callback until none is left, writes each one to a fresh AudioTrack,
 * and hands it back through freePlayData for refilling. The Listener is told after playback starts
 * and after the track is released.
 */
package com.lordevia.wrapper;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the full buffers it takes from the Callback with an AudioTrack in stream mode.
 */
public class SBPcmPlayer {
    private final static String TAG = "SBPcmPlayer";

    public interface Listener {
        void onPlayStart();
        void onPlayStop();
    }

    public interface Callback {
        SBBufferData getPlayBuffer();
        void freePlayData(SBBufferData bufferData);
    }

    private Callback mCallback;
    private Listener mListener;
    private int mSampleRate;
    private int mChannel;
    private int mEncoding;
    private int mBufferSize;
    private volatile boolean mPlaying;

    public SBPcmPlayer(Callback callback, int sampleRate, int channel, int encoding, int bufferSize) {
        mCallback = callback;
        mSampleRate = sampleRate;
        mChannel = channel;
        mEncoding = encoding;
        mBufferSize = bufferSize;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Blocks the calling thread until the end mark (a null buffer) or stop(), then calls
     * onPlayStop().
     */
    public void start() {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannel, mEncoding,
                mBufferSize, AudioTrack.MODE_STREAM);
        // Set before the listener runs, so a stop() made from onPlayStart keeps the loop from
        // starting.
        mPlaying = true;
        track.play();
        if (null != mListener) {
            mListener.onPlayStart();
        }
        while (mPlaying) {
            // This call may block, and stop() only clears a flag, so the loop ends only after this
            // call returns a buffer or null.
            SBBufferData data = mCallback.getPlayBuffer();
            if (null == data) {
                break;
            }
            // Only the filled part is written; in stream mode the write waits until the track has
            // taken the data.
            track.write(data.mData, 0, data.getFilledSize());
            // The buffer is handed back only after its bytes are written, so refilling cannot
            // overwrite sound not yet passed to the track.
            mCallback.freePlayData(data);
        }
        SBLogHelper.d(TAG, "play end");
        track.stop();
        track.release();
        if (null != mListener) {
            mListener.onPlayStop();
        }
    }

    public void stop() {
        mPlaying = false;
    }
}
