/*
 * Exercises the receiver service with a local HTTP server for images and downloads and a temporary
 * JSON file of messages. Each callback of the app interface is recorded as one text line in calls,
 * and the tests compare those lines in order. Sound travels from SBSender to the service's
 * microphone through TestHost, so tests wait by running the looper with TestHost.await.
 */
package com.lordevia.api.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lordevia.TestHost;
import com.lordevia.api.sender.SBSender;
import com.lordevia.wrapper.SBActivityRecognition;
import com.lordevia.wrapper.SBForegroundService;
import com.sb.sonicboomlibrary.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Hearing: the service started as Android starts it, fed with what SBSender plays. */
@RunWith(RobolectricTestRunner.class)
public class SBAPIReceiverServiceTest {
    /**
     * Synchronized because callbacks may add entries from other threads while the test thread
     * reads and compares.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final SBSender sender = new SBSender();
    private Application app;
    private Activity activity;
    private SBAPIReceiverService api;
    private ServiceController<SBAPIReceiverService> controller;
    private SBAPIReceiverService service;
    private Intent startIntent;
    private HttpServer server;
    private String imageUrl;
    private boolean senderEnded;

    /**
     * Images are compared by size only, and "null" stands for no image.
     */
    private static String describe(Bitmap image) {
        return image == null ? "null" : image.getWidth() + "x" + image.getHeight();
    }

    /**
     * A blank RGB picture of the given size, encoded as PNG, used both for the served image and
     * for the embedded one.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] image = png(100, 50);
        // Serves the same 100 by 50 picture for every request to this path.
        server.createContext("/sale.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sale.png";
        File database = File.createTempFile("sbmessages", ".json");
        database.deleteOnExit();
        // Entry 12 has both texts, the served image URL and a 10 by 10 embedded picture. Entry 14
        // has texts only, and there is deliberately no entry 13.
        Files.writeString(database.toPath(), "{\"sbmessages\":{\"12\":{\"short_message\":\"Sale\","
                + "\"full_message\":\"Half price\",\"image_url\":\"" + imageUrl + "\",\"image_64\":\""
                + Base64.getEncoder().encodeToString(png(10, 10)) + "\"},"
                + "\"14\":{\"short_message\":\"Hi\",\"full_message\":\"Text only\"}}}");
        System.setProperty("sonicboom.database", database.getPath());

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(SBAPIReceiverService.PERMISSIONS);
        // Connected before the service's recorder first reads, so that recorder is the first
        // microphone and hears all that is played.
        TestHost.connectSpeakerToMicrophone();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback becomes one line: its kind, then its arguments joined by '|'.
        api = new SBAPIReceiverService(new SBAPIReceiverService.SBAPIInterface() {
            public void onTextReceived(String shortMessage, String longMessage, String imageUrl) {
                calls.add("text " + shortMessage + "|" + longMessage + "|" + imageUrl);
            }

            public void onImageReceived(String shortMessage, String longMessage, Bitmap image) {
                calls.add("image " + shortMessage + "|" + longMessage + "|" + describe(image));
            }

            public void sbPermissionsGranted(Boolean granted) {
                calls.add("permissions " + granted);
            }

            public void onMessageReceived(String shortMessage, String fullMessage, String imageUrl, Bitmap image) {
                calls.add("message " + shortMessage + "|" + fullMessage + "|" + imageUrl + "|" + describe(image));
            }
        }, activity);
        api.startSBService(activity);
        startIntent = shadowOf(app).getNextStartedService();
        // The controller is kept so tests can start the service again or destroy it.
        controller = Robolectric.buildService(SBAPIReceiverService.class, startIntent).create().startCommand(0, 1);
        service = controller.get();
        sender.init(app);
        sender.setListener(new SBSender.Listener() {
            public void onSBSenderStart() {
                // Cleared when a send begins, so a waiting test sees only this send's end.
                senderEnded = false;
            }

            public void onSBSenderEnd() {
                senderEnded = true;
            }
        });
    }

    @After
    public void stop() {
        // Stops the service and ends the server with no delay, so each test leaves nothing
        // running.
        api.stopSBService(activity);
        server.stop(0);
    }

    private void play(String text) {
        sender.play(text, false, 0);
        // A plain text reaches the app with an empty long message and image URL, so this line is
        // what one heard text adds.
        TestHost.await(() -> calls.contains("text " + text + "||"));
    }

    /** Plays the text and lets the receiver hear all of it. */
    private void playUnheard(String text) throws InterruptedException {
        sender.play(text, false, 0);
        // Waits until all sound is played, sleeps so the recorder can read the tail, then runs
        // pending looper work once so any callback the sound caused is already recorded.
        TestHost.await(() -> senderEnded);
        Thread.sleep(300);
        TestHost.await(() -> true);
    }

    @Test
    public void textReachesTheAppAndDirectMessageTwice() {
        // A second start command, with id 2, still leaves each text delivered once, as the
        // expected list below shows.
        controller.startCommand(0, 2); // started twice, it still hears and delivers each text once
        play("hello");
        play("sonicboom - hi");
        TestHost.await(() -> calls.size() == 3);
        // A text starting "sonicboom - " reaches the app twice, while "hello" reaches it once.
        assertEquals(List.of("text hello||", "text sonicboom - hi||", "text sonicboom - hi||"), calls);
        List<Integer> flags = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.lordevia.textmessage".equals(broadcast.getAction())) flags.add(broadcast.getIntExtra("flagmessage", -1));
        }
        // Only com.lordevia.textmessage broadcasts are kept, and -1 marks a missing extra. The
        // flags must be 0 for each text's first broadcast and 1 for the repeat.
        assertEquals(List.of(0, 0, 1), flags);
    }

    @Test
    public void messageNumberIsLookedUpWithItsImages() {
        sender.play("7", "1", 12, false, 0, "000000", "{}", "", "");
        TestHost.await(() -> calls.size() == 3);
        // Order matters: first the heard number, then the database entry with its embedded 10x10
        // picture, then the downloaded 100x50 picture, which arrives as 240x120.
        assertEquals(List.of("text 12||", "message Sale|Half price|" + imageUrl + "|10x10",
                "image Sale|Half price|240x120"), calls);
        // Exactly one notification is posted for the message.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // The newest window is the overlay for this message; tapping it must remove it.
        View popup = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals("Sale", ((TextView) popup.findViewById(R.id.sb_overlay_short)).getText().toString());
        popup.performClick();
        assertFalse(windows.getViews().contains(popup));
    }

    @Test
    public void textOnlyMessageHasNoImageAndMissingNumberNoMessage() throws InterruptedException {
        sender.play("7", "1", 14, false, 0, "000000", "{}", "", "");
        TestHost.await(() -> calls.size() == 2);
        // Waits for the first send to end, so the second one does not overlap it.
        TestHost.await(() -> senderEnded);
        sender.play("7", "1", 13, false, 0, "000000", "{}", "", "");
        TestHost.await(() -> calls.contains("text 13||"));
        // The sleep and idle give a late callback for 13 time to appear, so the exact list check
        // would catch it.
        Thread.sleep(200);
        TestHost.await(() -> true);
        // Number 14 gives a message with a null image URL and a null image, while number 13, with
        // no entry, gives only the heard text.
        assertEquals(List.of("text 14||", "message Hi|Text only|null|null", "text 13||"), calls);
    }

    @Test
    public void dataWithImageUrlGivesImage() {
        // Calls the receiving method directly, without sound, with a long message and an image
        // URL.
        service.getDataReceiver(0, "x", "Sale", "Half price", imageUrl);
        TestHost.await(() -> calls.size() == 2);
        // With an image URL, the text callback carries the URL and a downloaded image follows it.
        assertEquals(List.of("text Sale|Half price|" + imageUrl, "image Sale|Half price|240x120"), calls);
    }

    @Test
    public void downloadedMessageReachesTheAppAndPostSendsUtf8() throws Exception {
        server.createContext("/message", exchange -> {
            // A JSON array holding one message with empty extra data and image URL.
            byte[] body = "[{\"msg_short_message\":\"t\",\"msg_full_message\":\"b\",\"msg_extra_data\":\"\",\"msg_image_url\":\"\"}]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/details", exchange -> {
            // Decoded as UTF-8, so the check below holds only if the body was sent as UTF-8; the
            // non-ASCII text makes any difference show.
            posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Decoding is an inner class, so it is created through the service instance.
        SBAPIReceiverService.Decoding decoding = service.new Decoding();
        decoding.DlTask(base + "/message");
        decoding.DlDataTask(base + "/details", "name=日本");
        // Waits for both results: the downloaded message's callback and the "ok" reply logged
        // under sbapi.
        TestHost.await(() -> calls.contains("text t|b|") && ShadowLog.getLogsForTag("sbapi").stream().anyMatch(log -> log.msg.equals("ok")));
        assertEquals(List.of("name=日本"), posted);
    }

    @Test
    public void stopAndStartListeningAndStopTheService() throws InterruptedException {
        // The service's recorder has read once, so it is the first microphone.
        TestHost.await(() -> TestHost.microphones() == 1);
        service.Stop();
        // Played while listening is stopped, so it must not reach the app.
        playUnheard("hello");
        service.Start("7", "7");
        // Start opens a new recorder, which TestHost feeds only from its first read, so the
        // earlier "hello" is not replayed to it.
        TestHost.await(() -> TestHost.microphones() == 2);
        play("again");
        api.stopSBService(activity);
        assertFalse(SBAPIReceiverService.isRunning);
        // stopSBService clears isRunning and sends a stop for the receiver service.
        assertEquals(SBAPIReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        playUnheard("hello");
        service.Uninit();
        // Only the text played while listening arrived.
        assertEquals(List.of("text again||"), calls);
    }

    @Test
    public void startSubscribesAndRemoteConfigIsFetched() {
        // Waits for the toast that the service shows after subscribing.
        TestHost.await(() -> "Subscribed".equals(ShadowToast.getTextOfLatestToast()));
        api.fetchRemoteConfig(activity);
        // The fetch is observed only through the config library's log.
        TestHost.await(() -> ShadowLog.getLogsForTag("FirebaseRemoteConfig").stream()
                .anyMatch(log -> log.msg.startsWith("activateFetched")));
    }

    @Test
    public void permissionsAreReportedAndRequested() {
        SBAPIReceiverService.getPermission(activity);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SBAPIReceiverService.getPermission(activity);
        // With RECORD_AUDIO denied, the toast names exactly the denied permission.
        assertEquals("Permission Denied\n[" + Manifest.permission.RECORD_AUDIO + "]", ShadowToast.getTextOfLatestToast());
        SBAPIReceiverService.getPermissionV2(activity);
        // getPermissionV2 asks the system for the permissions with request code ALL.
        assertEquals(SBAPIReceiverService.ALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        api.stopSBService(activity);
        // A fresh service started while a permission is denied reports that too, which gives the
        // third call.
        Robolectric.buildService(SBAPIReceiverService.class, startIntent).create().startCommand(0, 2);
        assertEquals(List.of("permissions true", "permissions false", "permissions false"), calls);
    }

    @Test
    public void tokenArrivesAndStays() {
        String token = api.getFirebaseToken();
        assertFalse(token.isEmpty());
        TestHost.await(() -> true);
        // Running pending looper work must not replace the token.
        assertEquals(token, api.getFirebaseToken());
    }

    /**
     * Replaces the ActivityManager running list with one entry for the given class, or with an
     * empty list for null. SBAutoRestart reads this list, and RefreshConnection's result below
     * depends on it.
     */
    private void runningServices(Class<?> serviceClass, boolean foreground) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (serviceClass != null) {
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, serviceClass);
            running.foreground = foreground;
            services.add(running);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    @Test
    public void refreshConnectionStopsForegroundService() {
        shadowOf(app).clearStartedServices();
        runningServices(SBForegroundService.class, false);
        api.RefreshConnection(activity);
        // An SBForegroundService entry that is not in the foreground starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        runningServices(SBForegroundService.class, true);
        api.RefreshConnection(activity);
        // When the entry is in the foreground, RefreshConnection sends a start intent instead.
        Intent stop = shadowOf(app).getNextStartedService();
        ServiceController<SBForegroundService> foreground = Robolectric.buildService(SBForegroundService.class, stop).create();
        // Put in the foreground first, so that leaving the foreground can be observed.
        foreground.get().startForeground(1, new Notification());
        foreground.startCommand(0, 1);
        // That intent is the stop action: the service left the foreground and stopped itself.
        assertTrue(shadowOf(foreground.get()).isForegroundStopped());
        assertTrue(shadowOf(foreground.get()).isStoppedBySelf());
    }

    @Test
    public void autoRestartStartsTheServiceAgainWhileWanted() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Runnable check = () -> {
            // Fires the next scheduled alarm, then runs pending looper work so that any start it
            // causes is recorded.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            TestHost.await(() -> true);
        };
        shadowOf(app).clearStartedServices();
        runningServices(SBAPIReceiverService.class, false);
        check.run();
        // Listed as running, so no restart happens.
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        runningServices(null, false);
        check.run();
        // Destroyed and no longer listed while still wanted, so the check starts it again with the
        // foreground-start action.
        assertEquals(SBAPIReceiverService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());

        api.stopSBService(activity);
        check.run();
        // Once stopSBService has cleared isRunning, a missing service stays stopped.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void activityResultAndAudioFocusChangeAreLogged() {
        Intent result = new Intent(app, SBActivityRecognition.class);
        // A recognition result for on-foot with confidence 80, under the extra key that the
        // library reads.
        result.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_FOOT, 80), 1, 1));
        Robolectric.buildIntentService(SBActivityRecognition.class, result).create().startCommand(0, 1);
        // The log line ends with the detected type and the confidence, separated by ';'.
        TestHost.await(() -> ShadowLog.getLogsForTag("YAY!").stream().anyMatch(log -> log.msg.endsWith(" : 2;80")));

        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener from the last audio-focus request directly, as a loss of focus would.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(ShadowLog.getLogsForTag("SBAPIReceiver").stream().anyMatch(log -> log.msg.equals("loss")));
    }
}
