/*
 * Drives the whole library end to end. The service is started from its real start intent, and
 * TestHost routes the sender's sound to the service's microphone. Each send waits for the sender
 * to finish and then keeps the main looper running, so the app's callbacks are printed.
 */
package com.lordevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.sender.SBSender;
import com.lordevia.wrapper.SBConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a host app under Robolectric. It starts the receiver service as Android does, sends
 * a text and a message number with SBSender through the speaker to the microphone, and prints
 * every callback the app gets. Run by the README's start command (-Dsb.text, -Dsb.message,
 * -Dsb.database); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SBStart {

    public static class HostActivity extends Activity implements SBAPIReceiverService.SBAPIInterface {
        private static String size(Bitmap image) {
            // Reports an image by its size, or says that none came.
            return image == null ? "no image" : "image " + image.getWidth() + "x" + image.getHeight();
        }

        public void onTextReceived(String shortMessage, String longMessage, String imageUrl) {
            System.out.println("onTextReceived(\"" + shortMessage + "\", \"" + longMessage + "\", \"" + imageUrl + "\")");
        }

        public void onImageReceived(String shortMessage, String longMessage, Bitmap image) {
            System.out.println("onImageReceived(\"" + shortMessage + "\", \"" + longMessage + "\", " + size(image) + ")");
        }

        public void sbPermissionsGranted(Boolean granted) {
            System.out.println("sbPermissionsGranted(" + granted + ")");
        }

        public void onMessageReceived(String shortMessage, String fullMessage, String imageUrl, Bitmap image) {
            System.out.println("onMessageReceived(\"" + shortMessage + "\", \"" + fullMessage + "\", \"" + imageUrl
                    + "\", " + size(image) + ")");
        }
    }

    private boolean sent;

    @Test
    public void start() {
        // Copies -Dsb.database, or the bundled JSON file when it is absent, into the
        // sonicboom.database property before anything is started.
        System.setProperty("sonicboom.database", System.getProperty("sb.database", "src/test/resources/sbmessages.json"));
        Application app = RuntimeEnvironment.getApplication();
        // Every listed permission is granted before the service starts.
        shadowOf(app).grantPermissions(SBAPIReceiverService.PERMISSIONS);
        // Must run before the service's first read, so its recorder counts as the first microphone
        // and hears everything played.
        TestHost.connectSpeakerToMicrophone();

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        SBAPIReceiverService api = new SBAPIReceiverService(activity, activity);
        api.startSBService(activity);
        // Here startSBService only records the start intent; building the service from that intent
        // and calling startCommand runs it as Android would.
        Robolectric.buildService(SBAPIReceiverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        SBSender sender = new SBSender();
        sender.init(activity);
        sender.setListener(new SBSender.Listener() {
            public void onSBSenderStart() {
            }

            public void onSBSenderEnd() {
                sent = true;
            }
        });
        SBConfig config = new SBConfig(activity);
        // Sends "hello" unless -Dsb.text gives another text.
        send(() -> sender.play(System.getProperty("sb.text", "hello"), false, 0));
        // Sends message number 12 unless -Dsb.message gives another.
        send(() -> sender.play(config.getCompanyId(), config.getAppId(), Integer.getInteger("sb.message", 12), false, 0,
                "000000", "{}", "", ""));
        api.stopSBService(activity);
    }

    /** Plays, then lets the app hear it and take its callbacks for two seconds. */
    private void send(Runnable play) {
        // Cleared first, so the end of an earlier send cannot end this wait.
        sent = false;
        play.run();
        TestHost.await(() -> sent);
        long until = System.currentTimeMillis() + 2000;
        // await keeps running main-looper work until this moment, so callbacks the app posts
        // within the two seconds are delivered and printed.
        TestHost.await(() -> System.currentTimeMillis() > until);
    }
}
