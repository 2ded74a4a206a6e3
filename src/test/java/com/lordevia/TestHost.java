/*
 * Stands in for the device's audio and main looper. Every AudioTrack write is appended to one
 * shared byte stream, and each AudioRecord reads that stream from its own offset, so what the
 * sender plays the receiver hears. await runs pending looper work until a condition holds, and
 * decode runs the codec directly on given sound.
 */
package com.lordevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.lordevia.core.VoiceDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The host's part: what AudioTrack plays is what AudioRecord hears, and the main looper runs. */
public class TestHost {
    /**
     * All bytes played so far; it is also the lock and the wait/notify object for heard.
     */
    private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * For each recorder, the offset in played up to which it has read.
     */
    private static final Map<AudioRecord, Integer> heard = new HashMap<>();

    public static void connectSpeakerToMicrophone() {
        synchronized (played) {
            // Cleared so that sound and recorders from an earlier run do not carry over.
            played.reset();
            heard.clear();
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                // Wakes a reader waiting below for new sound.
                played.notifyAll();
            }
        });
        // The first microphone hears all that is played; a later one, what is played from its first read.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                synchronized (played) {
                    // The first recorder starts at 0; a later one starts at the current end, for
                    // example at 5000 if 5000 bytes were already played, so old sound is not
                    // replayed to it.
                    int at = heard.computeIfAbsent(record, r -> heard.isEmpty() ? 0 : played.size());
                    try {
                        // wait releases the lock so the writer above can append, and it returns
                        // after 20 ms at most.
                        if (played.size() == at) played.wait(20);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    // Returning silence instead of blocking keeps a reading loop such as
                    // SBReceiver's turning, so it still checks its stop flag.
                    if (played.size() == at) {
                        // 20 ms of silence
                        int read = Math.min(size, 1764);
                        Arrays.fill(buffer, offset, offset + read, (byte) 0);
                        return read;
                    }
                    // Rounded down to an even count so a 16-bit sample is never split; for
                    // example, 7 available bytes give 6.
                    int read = Math.min(size, played.size() - at) & ~1;
                    System.arraycopy(played.toByteArray(), at, buffer, offset, read);
                    heard.put(record, at + read);
                    return read;
                }
            }
        });
    }

    /** How many microphones have listened so far. */
    public static int microphones() {
        // An entry is made on a recorder's first read, so this counts recorders that have read at
        // least once.
        synchronized (played) {
            return heard.size();
        }
    }

    public static byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /**
     * What the codec decodes from the sound followed by silence, a "userId/messageNum/message/validationToken"
     * each.
     */
    public static List<String> decode(byte[] pcm) {
        List<String> results = new ArrayList<>();
        VoiceDecoder decoder = new VoiceDecoder((userId, messageNum, token, validationToken) ->
                results.add(userId + "/" + messageNum + "/" + token + "/" + validationToken));
        decoder.initVR(null, "", "");
        decoder.startVR(44100, 22050);
        decoder.decodeSB(pcm, pcm.length);
        decoder.decodeSB(new byte[4410], 4410);
        decoder.uninitVR();
        return results;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // The looper runs before each check, so even a condition that already holds runs
            // pending work once; await(() -> true) relies on this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        fail("timed out");
    }
}
