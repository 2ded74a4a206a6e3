/*
 * Java side of a native decoder. The native methods set it up, start it, are fed raw audio through
 * decodeSB, then stop and tear it down. The native side reports each decoded message back through
 * onRecognized, which turns the byte arrays into strings for the Callback.
 */
package com.lordevia.core;

import android.content.Context;

import com.lordevia.wrapper.SBLogHelper;

public class VoiceDecoder {
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int VOICE_DECODER_START = -1;
	public static final int VOICE_DECODER_END = -2;

	public interface Callback {
		/**
		 * 復号したメッセージをアプリケーションに渡す.
		 * 
		 * @param userId ユーザーID
		 * @param messageNum メッセージ番号
		 * @param token 検出結果
		 * @param validationToken 検証用のtoken
		 */
		void onVoiceDecoderResult(int userId, int messageNum, String token, String validationToken);
	};
	/**
	 * Set to 0 here and never changed by Java code in this class; only the native methods could
	 * change it.
	 */
	private long mNativeDecoder;

	private Callback mCallback;

	/**
	 * コンストラクタ.
	 * 
	 */
	public VoiceDecoder(Callback callback) {
		mCallback = callback;
		mNativeDecoder = 0;
	}

	/**
	 * ネイティブのSBAPIの初期化.
	 * 
	 * @param context アプリケーションのコンテキスト
	 * @param companyId companyID
	 * @param appId appID
	 */
	public native void initVR(Context context, String companyId, String appId);

	/**
	 * ネイティブのSBAPIの起動.
	 * 
	 * @param sampleRate 音声のサンプルレート (例. 44100)
	 * @param bufSize 音声のバッファサイズ
	 */
	public native void startVR(int sampleRate, int bufSize);

	/**
	 * 音声データをデコードする.
	 * 
	 * @param data 音声データの配列
	 * @param len 音声データの配列長さ
	 */
	public native void decodeSB(byte[] data, int len);

	/**
	 * ネイティブのSBAPIの停止.
	 * 
	 */
	public native void stopVR();

	/**
	 * ネイティブのSBAPIの終了.
	 * 
	 */
	public native void uninitVR();

	public native int getMaxEncoderIndex();


	/**
	 * 復号したメッセージをJavaに渡す.
	 * 
	 * @param message フォーマット済みのメッセージ
	 */
	private void onRecognized(int userId, int messageNum, byte[] message, byte[] validationToken) {
		if(null != mCallback) {
			// Decodes the bytes with the platform default charset. With a null callback, results
			// are dropped without logging.
			String converted = new String(message);
            SBLogHelper.d("sbapi", "Message: " + converted);
			mCallback.onVoiceDecoderResult(userId, messageNum, converted, new String(validationToken));
		}
	}
}
