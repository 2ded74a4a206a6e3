/*
 * Holder for a JSON response that Gson fills in: the "data" object becomes messageData and
 * "status" becomes status, which the constants read as 1 for success and 0 for an unknown error.
 * The message getters look up three fixed keys in that map.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class SBDataResponse {

    public static final String KEY_SHORT_MESSAGE="msg_short_message";
    public static final String KEY_FULL_MESSAGE="msg_full_message";
    public static final String KEY_IMAGE_URL="msg_image_url";

    public static final int STATUS_SUCCESS=1;
    public static final int STATUS_UNKNOWN_ERROR=0;

    @SerializedName("data")
    HashMap<String, String> messageData;
    Integer status;

    public HashMap<String, String> getMessageData() {
        return messageData;
    }

    public void setMessageData(HashMap<String, String> messageData) {
        this.messageData = messageData;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Returns null when the key is absent; if the JSON had no "data" object, messageData is null
     * and these getters throw.
     */
    public String getShortMessage(){
        return messageData.get(KEY_SHORT_MESSAGE);
    }

    public String getFullMessage(){
        return messageData.get(KEY_FULL_MESSAGE);
    }

    public String getImageUrl(){
        return messageData.get(KEY_IMAGE_URL);
    }

}
