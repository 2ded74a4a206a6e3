/*
 * Runs as an Android service that drives an audio message receiver, turns each decoded result into
 * in-app broadcasts and host callbacks, and looks up message details in a Firebase Realtime
 * Database. A host activity builds an instance with the two-argument constructor, which fills the
 * static context, callback and config, and then calls startSBService. onStartCommand, on the
 * instance the system creates, registers the broadcast receiver, calls init, and sets up Firebase,
 * crash reporting, remote config, audio focus and activity recognition. init either requests
 * permissions or calls reInit, which wires SBReceiver to this listener and starts it. Decoded text
 * goes from onSBReceiver through RecognitionHandler messages into getDataReceiver broadcasts and
 * getMessage lookups, with much of the shared state held in static fields.
 */
package com.lordevia.api.receiver;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBActivityRecognition;
import com.lordevia.wrapper.SBBroadcastReceiver;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBForegroundService;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBMessageData;
import com.lordevia.wrapper.SBTimeService;

import io.fabric.sdk.android.Fabric;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBAPIReceiverService
        extends Service
        implements SBReceiver.Listener,
        SBBroadcastReceiver.IBroadcastReceiver,
        AudioManager.OnAudioFocusChangeListener{

    static {
        // Loads the native library when the class is first initialized, before any instance
        // exists; if the library cannot be found, class initialization fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("AVsonicboom");
    }

    private SharedPreferences pref;
    private Handler mHandler;
    private final static String TAG = "SBAPIReceiver";

    private final static int MSG_SET_RECG_TEXT = 1;
    private static final int MSG_RECG_START = 2;
    private static final int MSG_RECG_END = 3;
    private static final int MSG_PLAY_TEXT = 4;

    /**
     * Cleared by RefreshConnection when it stops the foreground service; no code in this class
     * sets it to true.
     */
    public static boolean servicerunning = false;

    /**
     * Only the length of this array is used: TOKEN_LEN, six here, is passed to SBReceiver.start.
     */
    private static final int[] TOKENS = {' ', ' ', ' ', ' ', ' ', ' '};
    private static final int TOKEN_LEN = TOKENS.length;

    /**
     * Static so that the activity-built instance, through stopSBService, and the system-created
     * service instance share one receiver; init releases and replaces it on each call.
     */
    private static SBReceiver mSBReceiver;
    private SBBroadcastReceiver mSBBroadcastReceiver;
    /**
     * Holds per-message decode state; reInit fills in its context and company id, and
     * RecognitionHandler updates its flags as each message finishes.
     */
    private Decoding mDecoding = new Decoding();
    /**
     * Built up character by character: RecognitionHandler sets it to empty on MSG_RECG_START and
     * appends one char for each MSG_SET_RECG_TEXT.
     */
    private String mMsgReceived;

    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    public boolean isReceivingMessage = false;
    /**
     * Application context taken from the parent activity in the two-argument constructor.
     * onStartCommand passes it to init, and the broadcasts and permission checks read it without a
     * null check, so that constructor has to run in this process before the service starts.
     */
    public static Context mContext;

    private static String mCompanyId;
    private static String mAppId;

    public Intent service;
    private Activity parentActivity;
    static FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Host callback set by the two-argument constructor; it is static because the listener in the
     * static getPermission and the service instance both call it.
     */
    private static SBAPIInterface sbapiInterface;
    public static boolean isListening = false;
    /**
     * Replaced in onStartCommand by a config built from the service's own context; init and reInit
     * read it.
     */
    private static SBConfig sbConfig;
    private static FirebaseDatabase firebaseDatabase;
    /**
     * Points at the /sbmessages node once initRtdb has run; getMessage reads children of it keyed
     * by message number.
     */
    private static DatabaseReference myRef;

    /**
     * Set only by startSBService and stopSBService, so it records what was requested, not whether
     * the service actually runs.
     */
    public static boolean isRunning = false;

    /**
     * Only logs a short label for the focus change; a code not listed below logs an empty string.
     */
    public void onAudioFocusChange(int focusChange) {
        String message = "";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                message = "gain";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                message = "gain trans";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                message = "gain trans exc";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                message = "gain trans may duck";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                message = "loss";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                message = "loss trans";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                message = "loss trans can duck";
                break;
        }
        Log.i(TAG, message);
    }
    void initAudioListener(Context context){
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream with this service as the listener; the grant
        // result that is returned is not checked.
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
    }

    //init Firebase Remote Config
    void initRemoteConfig(){
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Developer mode is off, so fetchRemoteConfig keeps its one-hour cache expiration; in-app
        // defaults come from an XML resource.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();

        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remoteconfigdefaults);
    }

    void initRtdb(){
        // setPersistenceEnabled has to be called before any other use of the FirebaseDatabase
        // instance, so the null check makes this block run only once per process.
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.setPersistenceEnabled(true);
            myRef = firebaseDatabase.getReference("/sbmessages");
            // keepSynced keeps the node's local cache current, so the single-value reads in
            // getMessage can be answered from the persisted cache while offline.
            myRef.keepSynced(true);
        }
    }

    /**
     * Reads one message once by id. When data arrives it reports the texts, image URL and bitmap
     * to the host and then passes the texts and URL to SBDownloadWorker. A missing node gives a
     * null value and nothing is reported, and a cancelled read does nothing.
     */
    public void getMessage(String messageId){
        myRef.child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                SBMessageData messageData = dataSnapshot.getValue(SBMessageData.class);
                if (messageData != null) {
                    sbapiInterface.onMessageReceived(
                            messageData.getShort_message(),
                            messageData.getFull_message(),
                            messageData.getImage_url(),
                            messageData.getBitmap());
                    SBDownloadWorker.getImageData(
                            messageData.getShort_message(),
                            messageData.getFull_message(),
                            messageData.getImage_url());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void fetchRemoteConfig(Activity activity){
        // Cache expiration is in seconds, so 3600 is one hour; developer mode drops it to 0 so
        // that each fetch goes to the server. initRemoteConfig has to run first, because
        // firebaseRemoteConfig is read here.
        long cacheExpiration = 3600;

        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // Passing the activity ties the listener to that activity's lifecycle; fetched values take
        // effect only once activateFetched runs after a successful fetch.
        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    public void crashlyticsTest(){
    }

    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onStartCommand; the null check covers a service
        // that is destroyed before any start command.
        if (mSBBroadcastReceiver != null) {
            unregisterReceiver(mSBBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Sets the static host callback, application context and config from the activity. This
     * instance is not the running service, but the system-created instance later reads the static
     * state set here.
     */
    public SBAPIReceiverService(SBAPIInterface sbapiInterface, Activity parentActivity) {
        this.sbapiInterface = sbapiInterface;
        this.mContext = parentActivity.getApplicationContext();

        sbConfig = new SBConfig(mContext);
        mCompanyId = sbConfig.getCompanyId();
        mAppId = sbConfig.getAppId();
    }
    /**
     * No-argument constructor that the system uses to create the service; it sets nothing, so the
     * static fields have to hold values from the two-argument constructor already.
     */
    public SBAPIReceiverService() {
    }

    /**
     * Starts this service by an explicit intent carrying the start action, which onStartCommand
     * handles by doing all the setup.
     */
    public void startSBService(Context context) {
        Intent intent = new Intent(context, SBAPIReceiverService.class);
        intent.setAction(ACTION_START_FOREGROUND_SERVICE);
        context.startService(intent);
        isRunning = true;
    }

    /**
     * Stops the shared receiver first and then asks the system to stop the service; mSBReceiver
     * has to have been created by init, or this throws a NullPointerException.
     */
    public void stopSBService(Context context) {
        mSBReceiver.stop();
        Intent intent = new Intent(context, SBAPIReceiverService.class);
        intent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
        context.stopService(intent);
        isRunning = false;
    }

    /**
     * A null intent, which the system can deliver when it restarts a sticky service, skips all
     * setup and only returns START_STICKY; the stop action does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        Log.i("Trying", "To START");

        if (intent != null) {
            action = intent.getAction();

            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    // Rebuilds the config from the service's own context; the company id read here
                    // is passed to init as both the company id and the app id.
                    sbConfig = new SBConfig(this);
                    String companyId = sbConfig.getCompanyId();

                    try {
                        // Unregisters the receiver from an earlier start command before
                        // registering a new one, so repeated start intents don't pile up
                        // receivers; any failure is printed and setup goes on.
                        if (mSBBroadcastReceiver != null) {
                            unregisterReceiver(mSBBroadcastReceiver);
                        }
                        SBBroadcastReceiver sbr = new SBBroadcastReceiver(this);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.lordevia.textmessage");
                        filter.addAction("com.lordevia.imagemessage");
                        filter.addAction("com.lordevia.firebasemessage");
                        filter.addAction("com.lordevia.activityrecognition");

                        registerReceiver(sbr, filter);
                        // The field changes only after registration returns, so a failed
                        // registration leaves it as it was.
                        mSBBroadcastReceiver = sbr;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If reInit runs here, the handler is bound to this thread, so decoded
                    // messages reach getMessage only after onStartCommand returns, by which time
                    // initRtdb below has set myRef.
                    init(companyId, companyId, mContext);


                    Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");
                    // FirebaseApp is initialized here, before the topic subscription and the other
                    // Firebase calls that follow.
                    FirebaseApp.initializeApp(this);
                    // Subscribes to a fixed topic on every start command; the outcome is shown as
                    // a toast.
                    registerFirebaseTopic("test", this);
                    SBActivityRecognition sbActivityRecognition = new SBActivityRecognition();
                    sbActivityRecognition.startActivityRecognition(this);

                    // Sets up crash reporting, native crashes included, on each start command.
                    Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
                    initRemoteConfig();
                    initRtdb();
                    initAudioListener(this);

                    // Only when the config enables it, SBAutoRestart is started with the
                    // activity-derived context.
                    if(sbConfig.isAutoRestartService())
                        SBAutoRestart.startAutoRestartService(mContext);

                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it has been killed, passing a
        // null intent, which the check above skips.
        return START_STICKY;
    }

    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        else
            stopForeground(true);

        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    /**
     * Called from SBBroadcastReceiver; forwards to the host callback, which the two-argument
     * constructor has to have set.
     */
    @Override
    public void onTextMessageRecieved(String shortMessage, String longMessage, String imageUrl) {
        sbapiInterface.onTextReceived(shortMessage, longMessage, imageUrl);
    }

    @Override
    public void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image) {
        sbapiInterface.onImageReceived(shortMessage, longMessage, image);
    }

    @Override
    public void onPushMessageReceived(String messageBody) {

    }

    /**
     * Turns null strings into empty ones, broadcasts them to this app under the text action, and
     * starts a download that broadcasts the image later if an image URL is present. For example,
     * RecognitionHandler calls it with flag 0 and the decoded text as both raw and short message,
     * so the long message and image URL go out as empty extras and no download starts.
     */
    public void getDataReceiver(int flagMessage, String rcvMessage, String shortMessage, String longMessage, String imageUrl){
        rcvMessage = rcvMessage == null ? "" : rcvMessage;
        shortMessage = shortMessage == null ? "" : shortMessage;
        longMessage = longMessage == null ? "" : longMessage;
        imageUrl = imageUrl == null ? "" : imageUrl;

        Intent intent = new Intent ("com.lordevia.textmessage");
        intent.putExtra("flagmessage", flagMessage);
        intent.putExtra("rcvmessage", rcvMessage);
        intent.putExtra("shortmessage", shortMessage);
        intent.putExtra("longmessage", longMessage);
        intent.putExtra("imageurl", imageUrl);
        // setPackage limits delivery to receivers in this app, such as the SBBroadcastReceiver
        // registered in onStartCommand.
        intent.setPackage(mContext.getPackageName());

        mContext.sendBroadcast(intent);

        // Only a non-empty URL starts the download, so the null-to-empty step above also decides
        // this case.
        if(!imageUrl.isEmpty()){
            DownloadImageTask downloader = new DownloadImageTask(shortMessage, longMessage);
            downloader.execute(imageUrl);
        }
    }

    /**
     * Static nested task, so it holds no reference to the service and reaches the app only through
     * the static mContext. The texts are kept from construction so that the image broadcast
     * carries the message it belongs to.
     */
    static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        String shortMessage;
        String longMessage;

        public DownloadImageTask(String shortMessage, String longMessage){
            this.shortMessage = shortMessage;
            this.longMessage = longMessage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. On any failure, or when the data cannot be decoded as an
            // image, bmp stays null and that null is still broadcast.
            String urldisplay = urls[0];
            Bitmap bmp = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Intent intent = new Intent ("com.lordevia.imagemessage");
            // Scales the bitmap to fit within 240 by 240 before it goes into the intent, which
            // keeps the parceled extra small; a null result passes through resize unchanged.
            intent.putExtra("image", resize(result, 240, 240));
            intent.putExtra("shortmessage", shortMessage);
            intent.putExtra("longmessage", longMessage);
            intent.setPackage(mContext.getPackageName());

            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Fits the image inside the box and keeps its aspect ratio by setting the limiting side to the
     * maximum and scaling the other side. For example, 480 by 240 into 240 by 240 gives
     * ratioBitmap 2.0 and ratioMax 1.0, so finalHeight = 240 / 2.0 = 120 and the result is 240 by
     * 120. Smaller images are scaled up the same way, and a null image or a bound that isn't
     * positive returns the input.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (image != null && maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // Taller case: 240 by 480 gives ratioBitmap 0.5, below 1.0, so finalWidth = 240 * 0.5
            // = 120 and the result is 120 by 240.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        } else {
            return image;
        }
    }

    /**
     * Checks four permissions in order. At the first one that is missing and has no rationale to
     * show, it requests the whole PERMISSIONS list with request code ALL and returns. A missing
     * permission whose rationale should be shown is passed over, and the next check runs. The
     * outcome arrives in the activity's permission result callback.
     */
    public static void getPermissionV2(Activity activity){
        if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
                return;
            }
        }

        if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.INTERNET)) {
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
                return;
            }
        }

        if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
                return;
            }
        }

        if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, ALL);
                return;
            }
        }
    }

    /**
     * Full list that both permission paths request. INTERNET is a normal permission granted at
     * install, so its check passes whenever the manifest declares it.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET
    };
    /**
     * Request code that getPermissionV2 passes; the activity sees it again in its permission
     * result callback.
     */
    public static final int ALL = 1;

    /**
     * Hands the runtime request for PERMISSIONS to TedPermission, which shows the rationale and
     * denied dialogs. The result reaches the host through sbPermissionsGranted, with a toast
     * either way. The grant callback does not call reInit, so listening begins only after init or
     * reInit is called again.
     */
    public static void getPermission(final Context context){
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Toast.makeText(context, "Permission Granted", Toast.LENGTH_SHORT).show();
                sbapiInterface.sbPermissionsGranted(true);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(context, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                sbapiInterface.sbPermissionsGranted(false);
            }
        };

        TedPermission.with(context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Permission required")
                .setRationaleMessage("Please accept the following permissions so the application can function correctly")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\n" +
                                "Please turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("OK")
                .setPermissions(PERMISSIONS)
                .check();

    }

    /**
     * Acts only when SBForegroundService is found running in the foreground: it sends that service
     * its stop action through startService and clears both running flags. Otherwise it does
     * nothing.
     */
    public void RefreshConnection(Context context) {
        service = new Intent(mContext.getApplicationContext(),SBForegroundService.class);
        if(isServiceRunningInForeground(mContext,SBForegroundService.class)){
            service.setAction(SBForegroundService.ACTION_STOP_FOREGROUND);
            SBForegroundService.IS_SERVICE_RUNNING=false;
            servicerunning = false;
            mContext.startService(service);
        }
    }

    /**
     * Rebuilds each decoded message from per-character messages, on the thread whose Looper it was
     * created on. It holds an explicit reference to the service instead of being an inner class.
     */
    private static class RecognitionHandler extends Handler {
        private StringBuilder mTextBuilder = new StringBuilder();
        private SBAPIReceiverService mSbApiReceiver;
        private String mBaseUrl = "http://203.0.113.10/API/v1/";
        private float currentTime = 0.0f;

        public RecognitionHandler(SBAPIReceiverService act) {
            mSbApiReceiver = act;
        }

        protected String append(String existing_data, String new_data){
            String latestData = "";
            if (existing_data == ""){
                latestData = new_data;
            }
            else {
                latestData = existing_data + "#" + new_data;
            }

            return latestData;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_RECG_TEXT:
                    // arg1 holds one char code from onSBReceiver, and the cast turns it back into
                    // that character.
                    char recog_char = (char) msg.arg1;
                    mSbApiReceiver.mMsgReceived += recog_char;
                    SBLogHelper.d(TAG, "---recognition : " + recog_char);
                    break;

                case MSG_RECG_START:
                    mTextBuilder.delete(0, mTextBuilder.length());
                    mSbApiReceiver.mMsgReceived = "";
                    SBLogHelper.d(TAG, "---start receiving data");
                    break;

                case MSG_RECG_END:
                    // An empty message is dropped; returning here also skips super.handleMessage.
                    if(mSbApiReceiver.mMsgReceived.isEmpty()){
                        return;
                    }

                    int companyId = msg.arg1;
                    int messageNum = msg.arg2;

                    SBLogHelper.d(TAG, "companyId : " + companyId + ", msg num : " + messageNum);
                    // Connectivity is sampled once for each finished message, and that sample
                    // picks the branch below.
                    mSbApiReceiver.mDecoding.isOnline = mSbApiReceiver.mDecoding.isNetworkAvailable();
                    // Stored as text, so company id 42 becomes the string "42".
                    mSbApiReceiver.mDecoding.companyId = companyId + "";

                    ///////////////////////////// Send to UI
                    boolean isDirectMessage = mSbApiReceiver.mMsgReceived.toLowerCase().contains("sonicboom - ");
                    SBLogHelper.d(TAG, "mMsgReceived : " + mSbApiReceiver.mMsgReceived);

                    // Each non-empty message is broadcast once with flag 0 and the raw text as its
                    // short message, before the branches below decide whether to look anything up.
                    mSbApiReceiver.getDataReceiver(0, mSbApiReceiver.mMsgReceived, mSbApiReceiver.mMsgReceived, "", "");


                    if(!mSbApiReceiver.mMsgReceived.isEmpty())
                    {
                        String shortMsg = "No Internet Connection";
                        String longMsg = "Connect to internet for more details!";

                        //direct message
                        if (isDirectMessage) {
                            // Text that contains the fixed marker, matched in lower case, counts
                            // as complete in itself: it is broadcast again with flag 1, and no
                            // database lookup is made.
                            shortMsg= "Direct Message";
                            longMsg = "";
                            mSbApiReceiver.mDecoding.isReady = true;
                            mSbApiReceiver.getDataReceiver(1, mSbApiReceiver.mMsgReceived, mSbApiReceiver.mMsgReceived, longMsg, "");
                            return;
                        }
                        else if(companyId<0 || isDirectMessage)
                        {
                            // nothing to fetch for a negative company id
                        }
                        else if (mSbApiReceiver.mDecoding.isOnline){
                            shortMsg = "Getting message from server...";
                            longMsg = "";
                            // The message number becomes the database key, so messageNum 7 reads
                            // the child /sbmessages/7.
                            mSbApiReceiver.mDecoding.messageNumber=messageNum;

                            mSbApiReceiver.getMessage(String.valueOf(mSbApiReceiver.mDecoding.messageNumber));
                            mSbApiReceiver.mDecoding.isReady = true;
                            mSbApiReceiver.mDecoding.messageReceived = true;
                        }
                        else{
                            // Offline, the same lookup is made, since the persistence and
                            // keepSynced set up in initRtdb can serve it from the local cache;
                            // messageReceived is left unchanged on this path.
                            mSbApiReceiver.mDecoding.messageNumber=messageNum;
                            mSbApiReceiver.getMessage(String.valueOf(mSbApiReceiver.mDecoding.messageNumber));
                            mSbApiReceiver.mDecoding.isReady = true;
                        }

                    }
                    else {
                        return;
                    }
                    break;

                case MSG_PLAY_TEXT:
                    SBLogHelper.d(TAG, "---text");
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Being an inner class, it reaches the service's mMsgReceived, getDataReceiver and mDecoding
     * directly; RecognitionHandler writes its per-message flags.
     */
    public class Decoding {
        public int messageNumber;
        public String companyId;
        public Context context;
        public String mCompanyIdDec;
        public boolean isReady;
        public boolean isOnline;
        public boolean messageReceived = false;

        /**
         * Runs downloadContent off the main thread through DownloadTask; results reach the app
         * only through the getDataReceiver broadcast inside downloadContent.
         */
        public void DlTask(String url){
            new DownloadTask().execute(url);
        }
        private class DownloadTask extends AsyncTask<String, Void, String> {
            String returnMessage;

            @Override
            protected String doInBackground(String... urls) {
                // urls comes from the execute() call: urls[0] is the url.
                try {
                    // A failed connection or read becomes a fixed error string instead of an
                    // exception.
                    return downloadContent(urls[0]);
                } catch (IOException e) {
                    return "Unable to retrieve data. URL may be invalid.";
                }
            }
        }

        /**
         * Sends params as the body of a POST to url off the main thread; the response text is only
         * logged.
         */
        public void DlDataTask(String url, String params){ new SendDeviceDetails().execute(url, params); }

        private class SendDeviceDetails extends AsyncTask<String, Void, String> {
            protected String doInBackground(String... params) {

                String data = "";

                HttpURLConnection httpURLConnection = null;
                try {

                    httpURLConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                    // Timeouts are in milliseconds: 30*60*1000 is 30 minutes for reading and
                    // 2*60*1000 is two minutes for connecting.
                    httpURLConnection.setReadTimeout(30*60*1000);
                    httpURLConnection.setConnectTimeout(2*60*1000);
                    httpURLConnection.setRequestMethod("POST");

                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream ());
                    // The body is sent as UTF-8.
                    wr.write(params[1].getBytes("UTF-8"));

                    // Closing the output stream finishes the request body before the response is
                    // read.
                    wr.flush();
                    wr.close();

                    InputStream in = httpURLConnection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in);

                    // Reads one char at a time with the platform default charset and appends each
                    // to a String; after any exception, data holds whatever was read before it, or
                    // stays empty.
                    int inputStreamData = inputStreamReader.read();
                    while (inputStreamData != -1) {
                        char current = (char) inputStreamData;
                        inputStreamData = inputStreamReader.read();
                        data += current;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // disconnect runs whether or not the request failed, because it is in finally.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                return data;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                SBLogHelper.d("sbapi", result);
            }
        }

        // Given a URL, establishes an HttpUrlConnection, reads the response
        // and passes the parsed message on; always returns an empty string.
        private String downloadContent(String myurl) throws IOException {
            InputStream is = null;
            // Only read the first 10000 characters of the response.
            int len = 10000;

            String contentAsString = "";
            try {
                Log.d("bbbtext url ",myurl+"");
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30*60*1000);
                conn.setConnectTimeout(2*60*1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                int response = conn.getResponseCode();
                is = conn.getInputStream();
                // Reads at most 10000 chars of the response body.
                String thisContentAsString = convertInputStreamToString(is, len);

                try {
                    // Expects a JSON array whose first object has the four msg_ fields; a parse
                    // error or a missing key is caught below and ends the method with no
                    // broadcast.
                    JSONArray jsonArray = new JSONArray(thisContentAsString);
                    JSONObject jObj = jsonArray.getJSONObject(0);

                    String titleMessage = jObj.getString("msg_short_message");
                    String bodyMessage = jObj.getString("msg_full_message");
                    String data = jObj.getString("msg_extra_data");
                    String imageUrl = jObj.getString("msg_image_url");

                    // Broadcasts the server's title, body and image URL with flag 1, next to the
                    // raw decoded text; a non-empty image URL also starts the image download.
                    getDataReceiver(1, mMsgReceived, titleMessage, bodyMessage, imageUrl);
                    // mDecoding here is the service's field, while isReady on the next line
                    // belongs to this Decoding object.
                    mDecoding.messageReceived = true;
                    isReady = true;

                } catch (Throwable t) {
                }
            } finally {
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }
            }
            return contentAsString;
        }
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected; this needs
            // context to be set.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        // Reads an InputStream and converts it to a String.
        public String convertInputStreamToString(InputStream stream, int length) throws IOException,
                UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[length];
            int read = 0;
            int count;
            // Decodes as UTF-8 and loops until length chars have been read or the stream ends,
            // since one read can return fewer chars than asked for.
            while (read < length && (count = reader.read(buffer, read, length - read)) != -1) {
                read += count;
            }
            return new String(buffer);
        }
    }

    /**
     * Scans the running services for an exact class name and returns true only for a match marked
     * foreground; a match in the background does not stop the loop. On newer platform versions
     * getRunningServices lists only the caller's own services.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Holds the last token seen by getFirebaseToken; the completion listener writes it on the main
     * thread.
     */
    String token = "";
    /**
     * Callback with the same parameters as getDataReceiver; this class does not implement it.
     */
    public interface SBAPIReceiverCallBack {
        void getDataReceiver(int flagMessage, String rcvMessage, String shortMessage, String longMessage, String imageUrl);
    }

    /**
     * mDecoding gets the context that isNetworkAvailable needs, so this has to run before any
     * received text reaches MSG_RECG_END. RecognitionHandler uses the implicit Handler constructor,
     * which binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void reInit(){
        mSBReceiver.init(this);
        mSBReceiver.setListener(this);
        isReceivingMessage = false;
        // A new handler is made on each call, so messages already posted to an earlier handler are
        // still handled by that one.
        mHandler = new RecognitionHandler(this);

        if(mDecoding!=null){
            mDecoding.context = mContext;
            mDecoding.mCompanyIdDec = mCompanyId;
        }

        // Starts listening with the config's company id as both company and app id, not the values
        // that init stored in mCompanyId and mAppId.
        Start(sbConfig.getCompanyId(), sbConfig.getCompanyId());
    }

    /**
     * Each call releases and replaces the static receiver. sbConfig must already be set, as
     * onStartCommand does. When permissions are missing and the config asks for them, only the
     * request is made here. reInit, which starts listening, is not called on that path.
     */
    public void init(String companyId, String appId,Context context){
        if (mSBReceiver != null) {
            mSBReceiver.uninit();
        }
        mSBReceiver = new SBReceiver();
        mCompanyId = companyId;
        mAppId = appId;

        isRecordAudioAllowed();

        // The company id also becomes the static key of SBTimeService.
        SBTimeService.mKey = companyId;

        // The request is made only when permissions are missing and the config allows asking; in
        // every other case reInit runs, even when permissions are missing.
        if(!SBUtils.hasPermissions(context) && sbConfig.isRequestPermissions()){
            getPermission(context);
        }else {
            reInit();
        }

        Log.d(TAG,"reINIT");
    }

    /**
     * Releases the shared receiver but keeps the field, so the next init calls uninit on it again
     * before replacing it.
     */
    public void Uninit(){
        mSBReceiver.uninit();
    }

    /**
     * Sets isListening before starting; TOKEN_LEN is passed on as the token length.
     */
    public void Start(String companyId, String appId){
        Log.d(TAG,"START");
        isListening = true;
        mSBReceiver.start(companyId, appId, TOKEN_LEN);
    }

    /**
     * Clears isListening and stops the shared receiver without calling uninit, unlike Uninit.
     */
    public void Stop(){
        isListening = false;
        Log.d(TAG,"START");
        mSBReceiver.stop();
    }

    @Override
    public void onSBReceiver(int companyId, int messageNum, String message, String validationToken) {
        // Posts a start message, then one MSG_SET_RECG_TEXT for each character of message, then
        // an end message, all to the same handler. Message order is kept, so MSG_RECG_START clears
        // mMsgReceived before the characters are appended, and MSG_RECG_END sees the whole string.
        // The end message carries companyId and messageNum as arg1 and arg2, and validationToken
        // under the bundle key "senderCode".
        mHandler.sendEmptyMessage(MSG_RECG_START);
        for (int i = 0; i < message.length(); i++) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_RECG_TEXT, message.charAt(i), 0));
        }
        Bundle bundle = new Bundle();
        bundle.putString("senderCode", validationToken);
        Message ms = mHandler.obtainMessage(MSG_RECG_END, companyId, messageNum);
        ms.setData(bundle);
        mHandler.sendMessage(ms);
    }

    /**
     * Returns true only when RECORD_AUDIO is granted, checked against the static mContext.
     */
    private boolean isRecordAudioAllowed() {
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        //If permission is not granted returning false
        return false;
    }

    /**
     * Subscribes asynchronously; when the task completes, the listener logs the outcome and shows
     * it as a toast through the given context.
     */
    private void registerFirebaseTopic(String topic, final Context context){
        Log.d(TAG, "Subscribing to " + topic + " topic");

        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String msg = "Subscribed";

                if (!task.isSuccessful())
                    msg = "Failed to subscribe";

                Log.d(TAG, msg);


                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The token arrives asynchronously: this returns it at once when the task has already
     * completed, and otherwise the latest token that has arrived, which is the empty string until
     * the first task completes.
     */
    public String getFirebaseToken(){
        Task<InstanceIdResult> instanceId = FirebaseInstanceId.getInstance().getInstanceId();
        instanceId
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // getResult is read only after the success check, because calling it on a
                        // failed task throws.
                        token = task.getResult().getToken();
                    }
                });
        if (instanceId.isSuccessful()) {
            token = instanceId.getResult().getToken();
        }

        return token;
    }

    /**
     * Host callbacks: text and image messages come from the broadcast path, onMessageReceived from
     * getMessage, and sbPermissionsGranted from getPermission.
     */
    public interface SBAPIInterface{
        void onTextReceived(String shortMessage, String longMessage, String imageUrl);
        void onImageReceived(String shortMessage, String longMessage, Bitmap image);
        void  sbPermissionsGranted(Boolean granted);
        void  onMessageReceived(String shortMessage,String fullMessage,String imageUrl,Bitmap image);
    }

}
