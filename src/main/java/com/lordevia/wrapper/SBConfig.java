/*
 * Reads this app's settings from the manifest's application meta-data. The ids come back as
 * strings, and each flag is true only when its value's string form equals "true". Every getter
 * looks the metadata up through PackageManager again instead of caching it.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SBConfig {

    Context context;
    public SBConfig(Context context){
        this.context=context;
    }


    public String getCompanyId(){
        return getMetadata().get("SonicboomCompanyId").toString();
    }
    public String getAppId(){
        return getMetadata().get("SonicboomAppId").toString();
    }
    public boolean isShowNotification(){
        // A boolean meta-data value true prints as "true", so both boolean and string forms work.
        // A missing key makes get return null and toString throw.
        return getMetadata().get("ShowNotification").toString().equals("true");
    }
    public boolean isShowOverlayPopup(){
        return getMetadata().get("ShowUiOverlay").toString().equals("true");
    }
    public boolean isRequestPermissions(){
        return getMetadata().get("RequestPermissions").toString().equals("true");
    }
    public boolean isAutoRestartService(){
        return getMetadata().get("EnableAutoRestart").toString().equals("true");
    }

    public Bundle getMetadata(){
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ai.metaData;
    }

}
