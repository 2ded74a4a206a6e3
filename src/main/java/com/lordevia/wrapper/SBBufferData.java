/*
 * A fixed-capacity byte array with its own count of valid bytes, so one buffer can be reused for
 * shorter fills.
 */
package com.lordevia.wrapper;

/**
 * One PCM buffer passed from the encoder to the player. mFilledSize bytes of mData hold sound.
 */
public class SBBufferData {
    public byte[] mData;
    private int mFilledSize;

    public SBBufferData(int size) {
        mData = new byte[size];
    }

    public void setFilledSize(int size) {
        mFilledSize = size;
    }

    public int getFilledSize() {
        return mFilledSize;
    }
}
