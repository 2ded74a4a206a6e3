/*
 * Drives a VoiceEncoder through a blocking encoding session and passes its buffer requests on to
 * an owner-supplied Callback. Each start overload runs initSB, startSB, one or more encode passes,
 * then stop, stopSB and uninitSB on the caller's thread, firing Listener events around them. The
 * volatile mState is the link between threads: another thread calls stop() to end a repeating
 * session. Buffers go from Callback.getEncodeBuffer to the VoiceEncoder and back through
 * freeEncodeBuffer, with the last one held in mBuf.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.util.Log;

import com.lordevia.core.VoiceEncoder;

public class SBEncoder implements VoiceEncoder.Callback{
	private final static String TAG = "SBEncoder";

	// encoder states
	private final static int ONRUN = 1;
	private final static int STOPED = 2;

	public interface Callback{
		public abstract void freeEncodeBuffer(SBBufferData buffer);
		public abstract SBBufferData getEncodeBuffer();
	}

	public interface Listener{
		void onStartEncode();
		void onBeginEncode();
		void onEndEncode();
		void onFinishEncode();
	}
	private SBBufferData mBuf;
	/**
	 * Volatile so that a stop() from another thread is seen by the loops in start and encode; a
	 * new encoder starts idle.
	 */
	private volatile int mState = STOPED;
	private Callback mCallback;
	private Listener mListener;
	private VoiceEncoder mVoiceEncoder;
	private Context mContext;
	
	public SBEncoder(Callback cb){

		mCallback = cb;
		mVoiceEncoder = new VoiceEncoder(this);
	}
	public void setListener(Listener listener){
		mListener = listener;
		SBLogHelper.d(TAG, "setListener onSinToken "+mListener);
	}
	/**
	 * Must be called before start, because both start overloads pass this context to initSB.
	 */
	public void init(Context ctx){
		mContext = ctx;
	}
	public void uninit(){
	}
	
	public final boolean isStoped(){
		return (STOPED == mState);
	}

	public int getMaxEncoderIndex(){
		return mVoiceEncoder.getMaxEncoderIndex();
	}

	/**
	 * Blocks until the session ends; a call while already running only logs. With repeat false the
	 * tokens are encoded once; with repeat true, passes continue until stop() is seen after a
	 * pass. The listener gets onBeginEncode once, onStartEncode and onEndEncode for each pass,
	 * then onFinishEncode.
	 */
	public void start(final int sampleRateInHz, final int bufferSize,
					  final String companyId, final String appId,
					  final int token[],final int len,
					  final int muteInterval, final boolean repeat,final String validationCode){
		SBLogHelper.d(TAG, "start");

		if( STOPED == mState){
			mState = ONRUN;

			mVoiceEncoder.initSB(mContext,companyId,appId);
			SBLogHelper.d("sonicboom", "encode start SV");
			mVoiceEncoder.startSB(sampleRateInHz, bufferSize);
			
			if( null != mListener){
				mListener.onBeginEncode();
			}

			boolean isRepeat = false;
			while(true){
				SBLogHelper.d(TAG, "encode start");
				encode(token,len, muteInterval, isRepeat);
				isRepeat = repeat;
				SBLogHelper.d(TAG, "encode end");
				if( false == repeat){
					break;// only one tokens sequence to be sent
				}

				if( ONRUN != mState){
					break;
				}
			}

			// Ends the run if the loop finished on its own; after an external stop() this call
			// does nothing, and the VoiceEncoder teardown below runs either way.
			stop();
			
			mVoiceEncoder.stopSB();
			if( null != mListener){
				mListener.onFinishEncode();
			}
			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	private void encode(final int token[],final int len, final int muteInterval, boolean isRepeat){
		if( ONRUN != mState){
			return;
		}
		if( null != mListener){
			mListener.onStartEncode();
		}

		for (int i=0; i<len; i++) {
			SBLogHelper.d("SBEncoder/", "send i" + i + "  token:" + token[i] + ", token char : " + (char)token[i] + "int : "+ token[i]);

		}
		SBLogHelper.d("SBEncoder/", "  token:" + token + ", token len : " + len);

		mVoiceEncoder.encodeMsgSB( token,len);

		// insert mute
		if( 0 < muteInterval){
			// Waits in 20 ms steps so that a stop() ends the wait within one step; the total
			// rounds up, e.g. muteInterval 50 gives three sleeps (mutemilli 20, 40, 60), about 60
			// ms.
			int mutemilli = 0;
			while(ONRUN == mState &&
					mutemilli < muteInterval){
				mutemilli += 20;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if( ONRUN != mState){
			SBLogHelper.d(TAG, "encode force stop");
		}

		if( null != mListener){
			mListener.onEndEncode();
		}
	}

	/**
	 * Same session flow as the token overload, but each pass sends a message number and its text
	 * fields through encodeSB.
	 */
	public void start(final int sampleRateInHz, final int bufferSize,
					  final String companyId, final String appId,
					  final int msgId,
					  final int muteInterval, final boolean repeat,final String validationCode,
					  String textMsg, String extraTextMsgDate, String textDescription){
		SBLogHelper.d(TAG, "start");
		
		if( STOPED == mState){
			mState = ONRUN;
			Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: " + companyId + ", App Id: " + appId);
			mVoiceEncoder.initSB(mContext,companyId,appId);
			SBLogHelper.d("sonicboom", "encode start SB (sampleRate: " + sampleRateInHz + ", bufferSize: " +  bufferSize);
			mVoiceEncoder.startSB(sampleRateInHz, bufferSize);

			if( null != mListener){
				mListener.onBeginEncode();
			}

			while(true){
				SBLogHelper.d(TAG, "encode start");
				encode(companyId,msgId, muteInterval, validationCode, textMsg, extraTextMsgDate,textDescription);
				SBLogHelper.d(TAG, "encode end");
				if( false == repeat){
					break;// only one tokens sequence to be sent
				}
				if( ONRUN != mState){
					break;
				}
			}

			stop();

			mVoiceEncoder.stopSB();
			if( null != mListener){
				mListener.onFinishEncode();
			}
			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	private void encode(final String companyId, final int messageNum, final int muteInterval, String validationCode,
					  String textMsg, String extraTextMsgDate, String textDescription){
		if( ONRUN != mState){
			return;
		}
		if( null != mListener){
			mListener.onStartEncode();
		}
		SBLogHelper.d("sonicboom", "EncodeSB (companyId: " + companyId + ", messageNumber: " + messageNum + ")");
		mVoiceEncoder.encodeSB(messageNum,textMsg, extraTextMsgDate, validationCode, textDescription);
		// insert mute
		if( 0 < muteInterval){
			int mutemilli = 0;
			while(ONRUN == mState &&
				  mutemilli < muteInterval){
				mutemilli += 20;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if( ONRUN != mState){
			SBLogHelper.d(TAG, "encode force stop");
		}
		if( null != mListener){
			mListener.onEndEncode();
		}
	}
	/**
	 * Only a running encoder switches to STOPED and has freeEncodeBuffer(null) sent to its
	 * callback; a second call does nothing. The VoiceEncoder itself is stopped by the running
	 * start call after its current pass.
	 */
	public void stop(){
		SBLogHelper.d(TAG, "stop start");
		if( ONRUN == mState){
			mState = STOPED;
			SBLogHelper.d("sonicboom", "encode stop SV");
			mCallback.freeEncodeBuffer(null);
		}
		SBLogHelper.d(TAG, "stop end");
	}
	
	public void onVoiceEncoderToken(int tokens[]) {
		SBLogHelper.d(TAG, "onSinToken");
		if( null != tokens &&
			null != mListener ){
			SBLogHelper.d(TAG, "onSinToken "+tokens.length);
		}
	}

	/**
	 * Uses the buffer stored by the last getVoiceEncoderBuffer call, recording the filled byte
	 * count before returning that same object to the callback.
	 */
	public void freeVoiceEncoderBuffer(int size) {
		if( null != mCallback){
			SBLogHelper.d(TAG, "onFreeBuffer start");
			mBuf.setFilledSize(size);
			mCallback.freeEncodeBuffer(mBuf);
			SBLogHelper.d(TAG, "onFreeBuffer end ");
		}
	}

	/**
	 * Keeps the callback's buffer in mBuf for the matching freeVoiceEncoderBuffer; returns null
	 * when there is no callback or it has no buffer to give.
	 */
	public byte[] getVoiceEncoderBuffer() {
		byte[] ret = null;
		SBLogHelper.d(TAG, "onGetBuffer");
		if( null != mCallback){
			SBLogHelper.d(TAG, "onGetBuffer start");
			SBBufferData buf = mCallback.getEncodeBuffer();
			if( null != buf){
				mBuf = buf;
				ret = mBuf.mData;
				SBLogHelper.d(TAG, "onGetBuffer end :" + buf.mData + "   len:" + buf.mData.length);
			}
		}
		return ret;
	}

}
