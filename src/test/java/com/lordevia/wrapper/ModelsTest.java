/*
 * Checks the wrapper models against JSON through Gson: both responses are parsed from literals,
 * and a serialised sender request must carry an otp equal to a TOTP computed independently here.
 * The otp is compared with the codes for the times just before and just after construction, since
 * a 30-second step boundary may fall between them.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private final Gson gson = new Gson();

    @Test
    public void senderResponseListsItsMessages() {
        SBSenderResponse response = gson.fromJson("{\"status\":1,\"data\":[{\"msg_id\":\"5\",\"msg_short_message\":\"a\","
                + "\"msg_extra_data\":\"x\"},{\"msg_id\":\"9\",\"msg_short_message\":\"b\"}]}", SBSenderResponse.class);
        List<String> messages = new ArrayList<>();
        for (SBObjectMessage message : response.getListSBMessage()) {
            // position is the index in data, 0 and 1; the second message has no msg_extra_data and
            // still parses.
            messages.add(message.key + "," + message.value + "," + message.position);
        }
        assertEquals(List.of("5,a,0", "9,b,1"), messages);
    }

    @Test
    public void dataResponseGivesItsMessage() {
        SBDataResponse response = gson.fromJson("{\"status\":1,\"data\":{\"msg_short_message\":\"s\","
                + "\"msg_full_message\":\"f\",\"msg_image_url\":\"u\"}}", SBDataResponse.class);
        assertEquals(List.of(1, "s", "f", "u"), List.of(response.getStatus(), response.getShortMessage(),
                response.getFullMessage(), response.getImageUrl()));
    }

    /** RFC 6238 with HMAC-SHA1 and 6 digits, computed here apart from OtpHelper. */
    private static String totp(String secret, long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        // The counter is whole 30-second steps since the epoch as 8 big-endian bytes; 59000 ms
        // gives step 1.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        // The low 4 bits of the last of the 20 SHA-1 bytes pick an offset of at most 15, so 4
        // bytes always fit.
        int at = hash[19] & 0xF;
        // Clears the sign bit, keeps the last six decimal digits and zero-pads them.
        return String.format("%06d", (ByteBuffer.wrap(hash, at, 4).getInt() & 0x7FFFFFFF) % 1000000);
    }

    @Test
    public void senderRequestCarriesTheCurrentOtp() throws Exception {
        long before = System.currentTimeMillis();
        JsonObject json = gson.toJsonTree(new SBSenderRequest("c", "u", "b", "secret")).getAsJsonObject();
        long after = System.currentTimeMillis();
        assertEquals(List.of("c", "u", "b"), List.of(json.get("cid").getAsString(), json.get("uid").getAsString(),
                json.get("bid").getAsString()));
        String otp = json.get("otp").getAsString();
        // The otp is the failure message, so a mismatch shows the value received.
        assertTrue(otp, otp.equals(totp("secret", before)) || otp.equals(totp("secret", after)));
        // Pins the helper to a fixed expected code, so a failure in the otp check is not the
        // helper's.
        assertEquals("287082", totp("12345678901234567890", 59000));
    }
}
