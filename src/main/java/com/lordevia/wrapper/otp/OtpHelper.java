/*
 * Derives the current six-digit code from a shared secret string and the clock.
 */
package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238): HMAC-SHA1 over the count of 30-second steps since the
 * epoch, dynamic truncation, 6 digits.
 */
public class OtpHelper {
	private static final long TIME_STEP_SECONDS = 30;

	public static String generateOtp(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
		// Counts whole 30-second steps, so 59 s gives step 1 and 60 s gives step 2; calls within
		// one step return the same code.
		long step = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// The low four bits give an offset from 0 to 15, so the four bytes read stay inside the
		// 20-byte result.
		int offset = hash[hash.length - 1] & 0x0F;
		int binary = (hash[offset] & 0x7F) << 24 | (hash[offset + 1] & 0xFF) << 16
				| (hash[offset + 2] & 0xFF) << 8 | (hash[offset + 3] & 0xFF);
		// The 0x7F mask above keeps the number non-negative; the remainder keeps six digits, and
		// %06d pads with zeros, so 4567 becomes "004567".
		return String.format("%06d", binary % 1000000);
	}
}
