/*
 * Connects a VoiceDecoder to the microphone. Call init and setListener first. start then prepares
 * the decoder and launches one recording thread that loops read-then-decode. stop ends that thread
 * and joins it before stopping the decoder, and uninit releases the decoder.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lordevia.core.VoiceDecoder;
import com.lordevia.wrapper.SBCommon;
import com.lordevia.wrapper.SBLogHelper;

/**
 * Records the microphone on its own thread and feeds the sound to VoiceDecoder. Each decoded
 * frame is handed on to the Listener, on the recording thread.
 */
public class SBReceiver implements VoiceDecoder.Callback {
    private final static String TAG = "SBReceiver";

    public interface Listener {
        void onSBReceiver(int companyId, int messageNum, String message, String validationToken);
    }

    private Context mContext;
    private Listener mListener;
    /**
     * Created once with this object as its callback and kept across start and stop cycles; only
     * uninit releases it.
     */
    private final VoiceDecoder mDecoder = new VoiceDecoder(this);
    private Thread mRecordThread;
    /**
     * Volatile, so the recording thread sees stop() clear it without a lock.
     */
    private volatile boolean mRecording;

    public void init(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Does nothing while already recording. tokenLen is not needed: a frame carries its length.
     */
    public void start(String companyId, String appId, int tokenLen) {
        // A non-null thread means a session is open; stop() clears it, which allows the next
        // start.
        if (null != mRecordThread) {
            return;
        }
        // The same size sets the decoder's buffer, the AudioRecord's buffer and the read buffer,
        // so each read hands the decoder at most that many bytes.
        final int bufferSize = AudioRecord.getMinBufferSize(SBCommon.DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mDecoder.initVR(mContext, companyId, appId);
        mDecoder.startVR(SBCommon.DEFAULT_SAMPLE_RATE, bufferSize);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SBCommon.DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Set before the thread starts, so its loop is entered at once.
        mRecording = true;
        mRecordThread = new Thread() {
            public void run() {
                byte[] buffer = new byte[bufferSize];
                record.startRecording();
                while (mRecording) {
                    int read = record.read(buffer, 0, buffer.length);
                    // A negative count is an AudioRecord error code; the loop ends, and the record
                    // is still stopped and released below.
                    if (read < 0) {
                        SBLogHelper.d(TAG, "read error " + read);
                        break;
                    }
                    // Only the bytes actually read are decoded, which may be fewer than the buffer
                    // holds.
                    mDecoder.decodeSB(buffer, read);
                }
                record.stop();
                record.release();
            }
        };
        mRecordThread.start();
    }

    /**
     * Ends the recording thread and waits for it.
     */
    public void stop() {
        mRecording = false;
        if (null != mRecordThread) {
            try {
                // Once join returns, the thread has released the recorder and left decodeSB, so
                // stopVR cannot race a decode.
                mRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordThread = null;
            mDecoder.stopVR();
        }
    }

    public void uninit() {
        // stop runs first, so no decodeSB call can follow the decoder's uninit.
        stop();
        mDecoder.uninitVR();
    }

    @Override
    public void onVoiceDecoderResult(int userId, int messageNum, String token, String validationToken) {
        if (null != mListener) {
            // Arguments pass through in order, so userId becomes companyId and token becomes
            // message; with no listener the result is dropped.
            mListener.onSBReceiver(userId, messageNum, token, validationToken);
        }
    }
}
