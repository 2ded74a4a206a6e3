/*
 * Gson fills these fields from the JSON keys named in the annotations, and a key missing from the
 * JSON leaves its field null.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

public class SenderItem {

	@SerializedName("msg_id")
	String messageId;

	@SerializedName("msg_short_message")
	String shortMessage;

	@SerializedName("msg_extra_data")
	String messageExtra;

	public String getMessageId() {
		return messageId;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public String getMessageExtra() {
		return messageExtra;
	}
}
