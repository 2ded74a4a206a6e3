/*
 * Asks Google Play services for activity-recognition updates and passes each detection on as an
 * app broadcast. startActivityRecognition builds and connects a GoogleApiClient. onConnected then
 * registers a PendingIntent aimed at this same IntentService, with a 10000 ms interval. Each
 * update arrives in onHandleIntent, which logs the most probable activity and re-sends its type
 * and confidence under the action "com.lordevia.activityrecognition". The client, context and task
 * are static, so the instance that started recognition and the instances the system creates for
 * each intent share them.
 */
package com.lordevia.wrapper;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SBActivityRecognition extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {



    private static final String TAG = "SBActivityRecognition";

    private static GoogleApiClient googleApiClient;
    private static Context mContext;


    public SBActivityRecognition() {
        super("SBActivityRecognition");
    }

    public void startActivityRecognition(Context context) {

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        googleApiClient.connect();
        // onConnected builds its intents from mContext, so this must be set before the connection
        // callback runs.
        mContext = context;
    }


    /**
     * Runs on the IntentService worker thread; intents that carry no recognition result are
     * ignored.
     */
    protected void onHandleIntent(@Nullable Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            Log.i(TAG, "Current Detected Activity : "+
                    getType(result.getMostProbableActivity().getType())
                    + " | Confidence : " + result.getMostProbableActivity().getConfidence());
            Intent i = new Intent("com.lordevia.activityrecognition");
            // Only the single most probable activity is sent, as its DetectedActivity type code
            // plus its confidence.
            i.putExtra("activity",result.getMostProbableActivity().getType());
            i.putExtra("confidence",result.getMostProbableActivity().getConfidence());
            sendBroadcast(i);
        }
    }

    /**
     * Gives a label used only for logging; types not listed here, such as RUNNING or WALKING, get
     * an empty string.
     */
    private String getType(int type) {

        if (type == DetectedActivity.UNKNOWN) {
            return "Unknown";
        } else if (type == DetectedActivity.IN_VEHICLE) {
            return "Driving";
        } else if (type == DetectedActivity.ON_BICYCLE) {
            return "Cycling";
        } else if (type == DetectedActivity.ON_FOOT) {
            return "Walking";
        } else if (type == DetectedActivity.STILL) {
            return "Standing Still / Phone on Desk";
        } else if (type == DetectedActivity.TILTING) {
            return "Tilting / Phone Moved";
        }

        return "";
    }




    private static Task task;

    public void onConnected(@Nullable Bundle bundle) {

        Intent serviceIntent = new Intent(mContext, SBActivityRecognition.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated connections reuse one
        // PendingIntent and update it rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

         // Requests detection roughly every 10000 ms and delivers results to this service through
         // the PendingIntent.
         task = ActivityRecognition.getClient(mContext)
                .requestActivityUpdates(10000,
                        pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                Log.i(TAG,"success");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Suspension is ignored, with no reconnect attempt.
     */
    public void onConnectionSuspended(int i) {

    }

    /**
     * Connection failure is ignored, so no updates are requested.
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
