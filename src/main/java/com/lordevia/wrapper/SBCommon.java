/*
 * Shared constants for the audio defaults and for the two-value start/stop state that SBSender
 * uses to control play and stop.
 */
package com.lordevia.wrapper;

public class SBCommon {

    // Default Sample Rate for recording and playback audio samples
    public static final int DEFAULT_SAMPLE_RATE = 44100;

    // Default Buffer Count
    public static final int DEFAULT_BUFFER_COUNT = 3;

    // Default Start State
    public static final int DEFAULT_STATE_START = 1;

    // Default Stop State
    public static final int DEFAULT_STATE_STOP = 2;

}
