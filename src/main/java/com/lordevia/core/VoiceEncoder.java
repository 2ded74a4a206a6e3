/*
 * Java face of the native encoder: the native methods run in the library loaded below. The
 * Callback receives frame tokens and supplies and takes back the buffers that sound is written
 * into.
 */
package com.lordevia.core;

import android.content.Context;

public class VoiceEncoder {
	static {
		// Runs once, when the class is first used; if the library cannot be loaded, this fails
		// with an error and the class cannot be used.
		System.loadLibrary("AVsonicboom");
	}

	public interface Callback {
		/**
		 * 送信するトークンの通知.
		 *
		 * @param tokens フレームのバイト列
		 */
		void onVoiceEncoderToken(int[] tokens);

		/**
		 * 音声データを書き込んだバッファを返す.
		 *
		 * @param size 書き込んだバイト数
		 */
		void freeVoiceEncoderBuffer(int size);

		/**
		 * 音声データを書き込むバッファを取得する. nullの場合はエンコードを終了する.
		 */
		byte[] getVoiceEncoderBuffer();
	}

	/**
	 * Zero after construction; no Java code in this class sets it again.
	 */
	private long mNativeEncoder;

	private Callback mCallback;

	public VoiceEncoder(Callback callback) {
		mCallback = callback;
		mNativeEncoder = 0;
	}

	/**
	 * ネイティブのエンコーダの初期化.
	 *
	 * @param context アプリケーションのコンテキスト
	 * @param companyId companyID (10進数でない場合は-1として送信する)
	 * @param appId appID
	 */
	public native void initSB(Context context, String companyId, String appId);

	/**
	 * ネイティブのエンコーダの起動.
	 *
	 * @param sampleRate 音声のサンプルレート (例. 44100)
	 * @param bufSize 音声のバッファサイズ
	 */
	public native void startSB(int sampleRate, int bufSize);

	/**
	 * 文字列(TYPE_1)を1フレームにエンコードする.
	 *
	 * @param tokens 文字の配列 (UTF-16)
	 * @param len 配列の長さ
	 */
	public native void encodeMsgSB(int[] tokens, int len);

	/**
	 * メッセージ番号(TYPE_2)を1フレームにエンコードする.
	 */
	public native void encodeSB(int messageNum, String textMsg, String extraTextMsgDate, String validationCode, String textDescription);

	public native void stopSB();

	public native void uninitSB();

	public native int getMaxEncoderIndex();

	/**
	 * Tokens are dropped when no callback is set.
	 */
	private void onToken(int[] tokens) {
		if(null != mCallback) {
			mCallback.onVoiceEncoderToken(tokens);
		}
	}

	private byte[] getBuffer() {
		// With no callback this returns null, which the Callback contract treats as the end of
		// encoding.
		return null != mCallback ? mCallback.getVoiceEncoderBuffer() : null;
	}

	private void freeBuffer(int size) {
		if(null != mCallback) {
			mCallback.freeVoiceEncoderBuffer(size);
		}
	}
}
