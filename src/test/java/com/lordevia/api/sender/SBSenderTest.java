/*
 * Exercises SBSender end to end under Robolectric: setUp connects the test host, initialises the
 * sender and records its listener callbacks in events, then each test plays something, waits with
 * TestHost.await and checks the decoded playback and the callback order.
 */
package com.lordevia.api.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordevia.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SBSenderTest {
    /**
     * Callbacks in arrival order; tests compare the whole list, so a repeated start or end fails
     * them.
     */
    private final List<String> events = new ArrayList<>();
    private final SBSender sender = new SBSender();

    @Before
    public void setUp() {
        TestHost.connectSpeakerToMicrophone();
        sender.init(RuntimeEnvironment.getApplication());
        sender.setListener(new SBSender.Listener() {
            public void onSBSenderStart() {
                events.add("start");
            }

            public void onSBSenderEnd() {
                events.add("end");
            }
        });
    }

    @Test
    public void playsTextOnceAndEndsByItself() {
        sender.play("hello", false, 0);
        TestHost.await(() -> events.contains("end"));
        // A single decoded entry means the text went out exactly once.
        assertEquals(List.of("-1/0/hello/"), TestHost.decode(TestHost.played()));
        assertEquals(List.of("start", "end"), events);
    }

    @Test
    public void playsMessageNumber() {
        // Message number 12 is expected in both the second and the third decoded field.
        sender.play("7", "1", 12, false, 0, "000000", "{}", "", "");
        TestHost.await(() -> events.contains("end"));
        assertEquals(List.of("7/12/12/000000"), TestHost.decode(TestHost.played()));
    }

    @Test
    public void repeatPlaysUntilStop() throws InterruptedException {
        sender.play("hi", true, 10);
        TestHost.await(() -> TestHost.decode(TestHost.played()).size() >= 3);
        sender.stop();
        // A repeat reports one start and one end in all, and the end is already recorded when stop
        // returns.
        assertEquals(List.of("start", "end"), events);
        int played = TestHost.played().length;
        Thread.sleep(100);
        // The sleep and an await that holds at once give late playback a chance to appear before
        // the length is compared again.
        TestHost.await(() -> true);
        assertEquals(played, TestHost.played().length);
        assertTrue(TestHost.decode(TestHost.played()).stream().allMatch("-1/0/hi/"::equals));
    }

    @Test
    public void emptyTextPlaysNothingAndMaxIndexIsTheCodecs() {
        sender.play("", false, 0);
        assertEquals(List.of(), events);
        assertEquals(65535, sender.getMaxEncoderIndex());
    }
}
