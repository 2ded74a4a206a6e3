/*
 * Holds one message's fields as plain strings: branch, sender and partner ids, campaign start and
 * end dates, short and full text, and an image given either as a URL or as inline Base64. The
 * fields are filled either by the nine-argument constructor or one by one after the empty
 * constructor. The only logic is getBitmap, which turns image_64 into a Bitmap.
 */
package com.lordevia.wrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class SBMessageData {

    private String branch_id;
    private String date_campaign_end;
    private String date_campaign_start;
    private String full_message;
    /**
     * Inline image as Base64 text; image_url is a separate field, and getBitmap never reads it.
     */
    private String image_64;
    private String image_url;
    private String sender_id;
    private String partner_id;
    private String short_message;

    public String getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(String branch_id) {
        this.branch_id = branch_id;
    }

    public String getDate_campaign_end() {
        return date_campaign_end;
    }

    public void setDate_campaign_end(String date_campaign_end) {
        this.date_campaign_end = date_campaign_end;
    }

    public String getDate_campaign_start() {
        return date_campaign_start;
    }

    public void setDate_campaign_start(String date_campaign_start) {
        this.date_campaign_start = date_campaign_start;
    }

    public String getFull_message() {
        return full_message;
    }

    public void setFull_message(String full_message) {
        this.full_message = full_message;
    }

    public String getSender_id() {
        return sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getPartner_id() {
        return partner_id;
    }

    public void setPartner_id(String partner_id) {
        this.partner_id = partner_id;
    }

    public String getShort_message() {
        return short_message;
    }

    public void setShort_message(String short_message) {
        this.short_message = short_message;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    /**
     * Arguments come in a different order from the field declarations (full_message, then
     * sender_id, partner_id, short_message, image_url, image_64), so callers must follow this
     * order; since all are strings, a swap is not caught by the compiler.
     */
    public SBMessageData(String branch_id, String date_campaign_end, String date_campaign_start, String full_message, String sender_id, String partner_id, String short_message, String image_url, String image_64) {
        this.branch_id = branch_id;
        this.date_campaign_end = date_campaign_end;
        this.date_campaign_start = date_campaign_start;
        this.full_message = full_message;
        this.sender_id = sender_id;
        this.partner_id = partner_id;
        this.short_message = short_message;
        this.image_url = image_url;
        this.image_64 = image_64;
    }

    /**
     * Leaves every field null, so getBitmap returns null until setImage_64 is called.
     */
    public SBMessageData() {
    }

    public String getImage_64() {
        return image_64;
    }

    public void setImage_64(String image_64) {
        this.image_64 = image_64;
    }

    /**
     * Decodes image_64 again on every call; null when the message has no inline image. image_64
     * must be valid Base64. BitmapFactory returns null when the bytes are not a decodable image.
     */
    public Bitmap getBitmap(){
        if (image_64 == null) {
            return null;
        }

        byte[] decodedString = Base64.decode(image_64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
