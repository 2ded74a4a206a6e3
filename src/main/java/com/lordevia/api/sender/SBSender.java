/*
 * Turns a token sequence into sound and plays it as 16-bit mono PCM, using two worker threads that
 * share one SBBufferQueue. The encoder thread takes empty buffers through getEncodeBuffer and
 * hands filled ones back through freeEncodeBuffer. The player thread takes filled buffers through
 * getPlayBuffer and returns them through freePlayData. mState lets only one session run: play
 * works only from the stop state and stop only from the start state. When the player reports
 * onPlayStop, a Handler message runs stop, which halts both components, resets the queue, joins
 * both threads and notifies the Listener.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBBufferQueue;
import com.lordevia.wrapper.SBCommon;
import com.lordevia.wrapper.SBEncoder;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBPcmPlayer;

public class SBSender implements SBEncoder.Listener, SBEncoder.Callback, SBPcmPlayer.Listener, SBPcmPlayer.Callback {
    private static final String TAG = "SBSenderAuthRequest";
    /**
     * Message code that onPlayStop posts so that stop runs on the Handler's thread instead of
     * inside the player callback.
     */
    private static final int MSG_END = 2;
    public static final int BITS_8 = 128;
    public static final int BITS_16 = 32768;

    /**
     * Only play moves this to START and only stop moves it back, so repeated play or stop calls
     * are ignored.
     */
    private int mState = SBCommon.DEFAULT_STATE_STOP;
    private int mSampleRate;
    /**
     * AudioTrack's minimum buffer size in bytes; the same value sizes the queue buffers, the
     * player and every encoder run.
     */
    private int mBufferSize;

    private SBEncoder mEncoder;
    private SBPcmPlayer mPlayer;
    private SBBufferQueue mBufferQueue;

    private Listener mListener;

    private Thread mEncodeThread;
    private Thread mPlayThread;

    private Handler mHandler;

    public interface Listener {
        /**
         * 音声の再生、エンコードスレッド開始通知
         */
        void onSBSenderStart();
        /**
         * 音声の再生、エンコードスレッド終了通知
         */
        void onSBSenderEnd();
    }

    public SBSender() {
        this(SBCommon.DEFAULT_SAMPLE_RATE, SBCommon.DEFAULT_BUFFER_COUNT);
    }

    public SBSender(int sampleRate, int buffCount) {
        // With the no-argument constructor this uses 44100 Hz and a queue of 3 buffers, each sized
        // by this call.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        SBLogHelper.d(TAG, "AudioTrackMinBufferSize: " + bufferSize + "  sampleRate:" + sampleRate);
        mBufferQueue = new SBBufferQueue(buffCount, bufferSize);
        mSampleRate = sampleRate;
        mBufferSize = bufferSize;
        mEncoder = new SBEncoder(this);
        mEncoder.setListener(this);
        mPlayer = new SBPcmPlayer(this, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mPlayer.setListener(this);
        // A Handler built without a Looper argument binds to the Looper of the constructing
        // thread, so the constructor must run on a thread that has one, such as the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case MSG_END:
                    stop();
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * エンコーダの初期化
     *
     * @param context
     */
    public void init(Context context) {
        mEncoder.init(context);
    }

    public void uninit() {
        mEncoder.uninit();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * 再生
     * Stringを渡して再生する場合に利用する。
     *
     * @param tokens 再生する文字列
     * @param repeat 繰り返し再生するかどうか
     * @param muteInterval 再生を終了してから次に再生するまでの間隔
     */
    public void play(String tokens, boolean repeat, int muteInterval) {
        // A null or empty string starts nothing, and the listener is not called.
        if(null != tokens) {
            int len = tokens.length();
            if(len > 0) {
                int[] tokenArray = new int[len];
                for(int i = 0; i < len; i++) {
                    // Each char is stored as its UTF-16 code unit, so "AB" becomes {65, 66}.
                    tokenArray[i] = tokens.charAt(i);
                }
                // Uses fixed company and app identifiers and a fixed validation code.
                play("com.app.sonicboom", "Sonicboom", tokenArray, len, repeat, muteInterval, "000000");
            }
        }
    }

    public void play(int[] token, int len, String validationCode) {
        // Plays once, with no repeat and a zero interval.
        play("com.app.sonicboom", "Sonicboom", token, len, false, 0, validationCode);
    }

    public void play(String companyId, String appId, int[] token, int len, boolean repeat, int muteInterval, String validationCode) {
        // A call made while a session is running is dropped without any notice.
        if(SBCommon.DEFAULT_STATE_STOP == mState) {
            SBLogHelper.d(TAG, "play start");
            mState = SBCommon.DEFAULT_STATE_START;
            // The queue is prepared before either thread starts; stop undoes this with reset.
            mBufferQueue.set();
            mPlayThread = new Thread() {
                public void run() {
                    mPlayer.start();
                }
            };
            if(null != mPlayThread) {
                mPlayThread.start();
            }
            mEncodeThread = new Thread() {
                public void run() {
                    mEncoder.start(mSampleRate, mBufferSize, companyId, appId, token, len, muteInterval, repeat, validationCode);
                }
            };
            if(null != mEncodeThread) {
                mEncodeThread.start();
                SBLogHelper.d("sonicboom", "encode start");
            }
            SBLogHelper.d(TAG, "play end");
            // Called on the caller's thread as soon as both threads have been launched, not when
            // sound actually begins.
            if(null != mListener) {
                mListener.onSBSenderStart();
            }
        }
    }

    /**
     * Same start sequence as the token variant, but the encoder receives a message number and the
     * JSON strings instead of a token array.
     */
    public void play(String companyId, String appId, int messageNum, boolean repeat, int muteInterval, String validationCode, String jsonString, String keyString, String jsonKeysString) {
        if(SBCommon.DEFAULT_STATE_STOP == mState) {
            SBLogHelper.d(TAG, "play start");
            mState = SBCommon.DEFAULT_STATE_START;
            mBufferQueue.set();
            mPlayThread = new Thread() {
                public void run() {
                    mPlayer.start();
                }
            };
            if(null != mPlayThread) {
                mPlayThread.start();
            }
            mEncodeThread = new Thread() {
                public void run() {
                    mEncoder.start(mSampleRate, mBufferSize, companyId, appId, messageNum, muteInterval, repeat, validationCode, jsonString, keyString, jsonKeysString);
                }
            };
            if(null != mEncodeThread) {
                mEncodeThread.start();
                SBLogHelper.d("sonicboom", "encode start");
            }
            SBLogHelper.d(TAG, "play end");
            if(null != mListener) {
                mListener.onSBSenderStart();
            }
        }
    }

    /**
     * 最大再生数の取得
     *
     * @return Encoderから取得した値を返す
     */
    public int getMaxEncoderIndex() {
        return mEncoder.getMaxEncoderIndex();
    }

    /**
     * 再生停止
     */
    public void stop() {
        // The state is switched first, so a late MSG_END arriving after a manual stop finds STOP
        // and does nothing.
        if(SBCommon.DEFAULT_STATE_START == mState) {
            mState = SBCommon.DEFAULT_STATE_STOP;
            SBLogHelper.d(TAG, "stop start");
            // Both components are stopped and the queue is reset before the joins, because each
            // join waits until that thread's start call returns.
            mEncoder.stop();
            mPlayer.stop();
            mBufferQueue.reset();
            if(null != mPlayThread) {
                try {
                    SBLogHelper.d(TAG, "wait for player thread exit");
                    // If the join is interrupted, the trace is only printed and the reference is
                    // cleared anyway.
                    mPlayThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPlayThread = null;
            }
            if(null != mEncodeThread) {
                try {
                    SBLogHelper.d(TAG, "wait for encode thread exit");
                    mEncodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mEncodeThread = null;
            }

            // Runs after both joins, so the listener hears of the end only after the threads have
            // finished, unless a join was interrupted.
            if(null != mListener) {
                mListener.onSBSenderEnd();
            }

            SBLogHelper.d(TAG, "stop end");
        }
    }

    @Override
    public void freeEncodeBuffer(SBBufferData bufferData) {
        // A buffer the encoder has filled moves to the full side, where getPlayBuffer picks it up.
        mBufferQueue.putFull(bufferData);
    }

    @Override
    public SBBufferData getEncodeBuffer() {
        // Supplies the encoder with a buffer to fill from the empty side.
        return mBufferQueue.getEmpty();
    }

    @Override
    public SBBufferData getPlayBuffer() {
        // Supplies the player with the next filled buffer.
        return mBufferQueue.getFull();
    }

    @Override
    public void freePlayData(SBBufferData bufferData) {
        // A played buffer goes back to the empty side, closing the cycle between the two threads.
        mBufferQueue.putEmpty(bufferData);
    }

    @Override
    public void onPlayStart() {
        SBLogHelper.d(TAG, "onPlayStart");
    }

    @Override
    public void onPlayStop() {
        SBLogHelper.d(TAG, "onPlayStop");
        // Playback ending triggers the complete stop sequence through the Handler.
        mHandler.sendEmptyMessage(MSG_END);
    }

    @Override
    public void onBeginEncode() {
        SBLogHelper.d(TAG, "onBeginGen");
    }

    @Override
    public void onFinishEncode() {
        SBLogHelper.d(TAG, "onFinishGen");
    }

    @Override
    public void onStartEncode() {
        SBLogHelper.d(TAG, "onStartGen");
    }

    @Override
    public void onEndEncode() {
        SBLogHelper.d(TAG, "onEndcode End");
    }
}
