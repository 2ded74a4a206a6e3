/*
 * Dispatches four custom broadcast actions. Text, image and push messages go to a static
 * IBroadcastReceiver. Image messages can also raise a notification, an overlay popup or both,
 * depending on manifest flags read through SBConfig. Activity broadcasts, such as those from
 * SBActivityRecognition, are only logged.
 */
package com.lordevia.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.lordevia.api.receiver.SBNotification;
import com.lordevia.api.receiver.SBOverlayService;

public class SBBroadcastReceiver extends BroadcastReceiver {


    /**
     * Static, so a receiver the system creates with the no-argument constructor still forwards to
     * the listener registered earlier through the one-argument constructor.
     */
    private static IBroadcastReceiver iBroadcastReceiver;

    public SBBroadcastReceiver(IBroadcastReceiver broadcastReceiver){
        iBroadcastReceiver=broadcastReceiver;
    }

    public SBBroadcastReceiver(){
    }

    public interface IBroadcastReceiver {
        public void onTextMessageRecieved(String shortMessage, String longMessage, String imageUrl);
        public void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image);
        public void onPushMessageReceived(String message);
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Built for every broadcast, but only the image branch reads its flags.
        SBConfig sbConfig=new SBConfig(context);

        Bundle extras = intent.getExtras();
        if(intent.getAction().equals("com.lordevia.textmessage")){
            Log.i("YAY!", "onReceive: "+extras.get("flagmessage"));
            Log.i("YAY!", "onReceive: "+extras.get("rcvmessage"));
            Log.i("YAY!", "onReceive: "+extras.get("shortmessage"));
            Log.i("YAY!", "onReceive: "+extras.get("longmessage"));
            Log.i("YAY!", "onReceive: "+extras.get("imageurl"));

            // Each extra used must be present, because a missing key makes get return null and
            // toString throw.
            iBroadcastReceiver.onTextMessageRecieved(extras.get("shortmessage").toString(), extras.get("longmessage").toString(),extras.get("imageurl").toString());

        }
        else if(intent.getAction().equals("com.lordevia.imagemessage")){
            Log.i("YAY!", "onReceive: GOT IMEEEEEEEEEEG");
            // The image comes from the Parcelable extra "image", while the texts are read from
            // extras.
            iBroadcastReceiver.onImageMessageReceived(extras.get("shortmessage").toString(), extras.get("longmessage").toString(),intent.getParcelableExtra("image"));

            // The two flags are checked separately, so a single image message can raise both a
            // notification and an overlay.
            if(sbConfig.isShowNotification()){
                SBNotification.showNotification(intent.getExtras().get("shortmessage").toString(),intent.getExtras().get("longmessage").toString(),intent.getParcelableExtra("image"),context);

            }
            if(sbConfig.isShowOverlayPopup()){
                SBOverlayService sbos=new SBOverlayService();
                sbos.showOverlayPopup(context,intent.getExtras().get("shortmessage").toString(),intent.getExtras().get("longmessage").toString(),intent.getParcelableExtra("image"));
            }
        }
        else if (intent.getAction().equals("com.lordevia.firebasemessage")){
            Log.i("YAY!", "onReceive: GOT FIREBASEEEEE");
            iBroadcastReceiver.onPushMessageReceived(extras.get("messagebody").toString());
        }else if (intent.getAction().equals("com.lordevia.activityrecognition")) {
            // -1 stands for a missing extra; these values are only logged and are not passed to
            // the listener.
            int activity = intent.getIntExtra("activity",-1);
            int confidence = intent.getIntExtra("confidence",-1);
            Log.i("YAY!", "onReceive: GOT ACTIVITEEEE : "+activity+";"+confidence);

        }
    }


}
