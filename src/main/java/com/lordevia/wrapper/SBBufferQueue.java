/*
 * Two FIFO lists over one fixed pool of buffers let an encoder thread and a player thread pass
 * sound without copying. The encoder takes an empty buffer, fills it and puts it full; the player
 * takes it, plays it and puts it back empty. Every list change happens under this object's
 * monitor.
 */
package com.lordevia.wrapper;

import java.util.LinkedList;

/**
 * Hands empty buffers to the encoder and full ones to the player. Both gets block while none is
 * ready. A null put as full is the end mark, read as null after the buffers before it. reset()
 * releases every waiting thread with null until the next set().
 */
public class SBBufferQueue {
    private final SBBufferData[] mBuffers;
    private final LinkedList<SBBufferData> mEmpty = new LinkedList<>();
    private final LinkedList<SBBufferData> mFull = new LinkedList<>();
    private boolean mActive = false;

    public SBBufferQueue(int count, int size) {
        // The pool is allocated once; set() and reset() only move these buffers between the lists.
        mBuffers = new SBBufferData[count];
        for (int i = 0; i < count; i++) {
            mBuffers[i] = new SBBufferData(size);
        }
    }

    public synchronized void set() {
        mEmpty.clear();
        mFull.clear();
        for (SBBufferData buffer : mBuffers) {
            mEmpty.add(buffer);
        }
        // Until this runs, mActive is false, so every get returns null at once and every put is
        // dropped.
        mActive = true;
    }

    public synchronized void reset() {
        mActive = false;
        mEmpty.clear();
        mFull.clear();
        notifyAll();
    }

    public SBBufferData getEmpty() {
        return take(mEmpty);
    }

    public void putEmpty(SBBufferData buffer) {
        put(mEmpty, buffer);
    }

    public SBBufferData getFull() {
        return take(mFull);
    }

    public void putFull(SBBufferData buffer) {
        put(mFull, buffer);
    }

    private synchronized SBBufferData take(LinkedList<SBBufferData> list) {
        // A loop rather than a single wait, because notifyAll wakes waiters on both lists, and
        // reset() wakes them with nothing to take.
        while (mActive && list.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return mActive ? list.removeFirst() : null;
    }

    private synchronized void put(LinkedList<SBBufferData> list, SBBufferData buffer) {
        if (mActive) {
            list.add(buffer);
            notifyAll();
        }
    }
}
