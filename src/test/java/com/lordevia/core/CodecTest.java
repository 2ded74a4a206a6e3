/*
 * Round-trips sound through SBEncoder and VoiceDecoder: encode gathers the PCM the encoder hands
 * back through its buffer callback, and decode halves it, surrounds it with silence, adds noise
 * and feeds it in random-sized chunks, keeping each decoded frame as a slash-joined string. The
 * Random is seeded with 42 per test instance, so runs repeat, but its state carries across calls,
 * so each decode in one test sees different noise and chunking.
 */
package com.lordevia.core;

import static org.junit.Assert.assertEquals;

import com.lordevia.wrapper.SBBufferData;
import com.lordevia.wrapper.SBEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * 44100 / 50 = 882 samples of two bytes each, so one symbol spans 1764 bytes.
     */
    private static final int SYMBOL_BYTES = 44100 / 50 * 2;
    private final Random random = new Random(42);

    /** Encodes a text, or the message number when text is null, through SBEncoder. */
    static byte[] encode(String text) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        SBEncoder encoder = new SBEncoder(new SBEncoder.Callback() {
            public void freeEncodeBuffer(SBBufferData buffer) {
                // Freed buffers are appended in the order they come back; a null one is skipped.
                if (buffer != null) out.write(buffer.mData, 0, buffer.getFilledSize());
            }

            public SBBufferData getEncodeBuffer() {
                // A fresh buffer per request means bytes already appended are never refilled.
                return new SBBufferData(1000);
            }
        });
        if (text != null) {
            // One token per UTF-16 char, so 'é' is the single unit 0xE9, not two UTF-8 bytes.
            int[] tokens = text.chars().toArray();
            encoder.start(44100, 1000, "7", "1", tokens, tokens.length, 0, false, "000000");
        } else {
            encoder.start(44100, 1000, "7", "1", 4242, 0, false, "000000", "{}", "", "");
        }
        // Read right after start, so the test relies on encoding being finished when start
        // returns.
        return out.toByteArray();
    }

    /** Feeds the sound at half amplitude, with noise and silence around it, in uneven chunks. */
    private List<String> decode(byte[] pcm) {
        final List<String> results = new ArrayList<>();
        VoiceDecoder decoder = new VoiceDecoder((userId, messageNum, token, validationToken) ->
                results.add(userId + "/" + messageNum + "/" + token + "/" + validationToken));
        decoder.initVR(null, "7", "1");
        decoder.startVR(44100, 22050);
        // 0 to 44099 noise-only samples before the signal, under one second, so the decoder must
        // find where it starts.
        int lead = random.nextInt(44100);
        byte[] stream = new byte[(lead + 22050) * 2 + pcm.length];
        for (int i = 0; i < stream.length / 2; i++) {
            int at = (i - lead) * 2;
            // Little-endian 16-bit sample: the low byte is masked to stay unsigned, the high byte
            // keeps its sign, then it is halved; bytes 0x00,0x80 give -32768 and so -16384.
            // Outside the signal it is silence.
            double signal = at >= 0 && at < pcm.length ? (short) ((pcm[at] & 0xFF) | pcm[at + 1] << 8) / 2.0 : 0;
            // Noise with standard deviation 3277, clamped to the 16-bit range so the byte split
            // below cannot wrap.
            int sample = (int) Math.max(-32768, Math.min(32767, signal + random.nextGaussian() * 3277));
            stream[2 * i] = (byte) sample;
            stream[2 * i + 1] = (byte) (sample >> 8);
        }
        for (int at = 0; at < stream.length; ) {
            // Chunks of 2 to 4000 bytes, always even, so no sample is split between calls; the
            // last takes what is left.
            int len = Math.min(stream.length - at, 2 * (1 + random.nextInt(2000)));
            decoder.decodeSB(Arrays.copyOfRange(stream, at, at + len), len);
            at += len;
        }
        decoder.uninitVR();
        return results;
    }

    @Test
    public void textAndMessageNumberComeBackOnce() {
        assertEquals(List.of("-1/0/héllo wörld/"), decode(encode("héllo wörld")));
        assertEquals(List.of("7/4242/4242/000000"), decode(encode(null)));
    }

    @Test
    public void damagedFrameIsDropped() {
        byte[] pcm = encode("héllo wörld");
        byte[] changed = pcm.clone();
        // symbol 8 is the first nibble of the text ('h' = 0x68); give it the tone of symbol 9
        System.arraycopy(pcm, 9 * SYMBOL_BYTES, changed, 8 * SYMBOL_BYTES, SYMBOL_BYTES);
        assertEquals(List.of(), decode(changed));
        // Losing the last symbol's bytes must also give no result.
        assertEquals(List.of(), decode(Arrays.copyOf(pcm, pcm.length - SYMBOL_BYTES)));
    }
}
