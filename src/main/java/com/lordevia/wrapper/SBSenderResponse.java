/*
 * Response body that Gson fills from a data array of SenderItem entries and a status number;
 * getListSBMessage turns the items into SBObjectMessage entries keyed by message id.
 */
package com.lordevia.wrapper;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SBSenderResponse {

	@SerializedName("data")
	List<SenderItem> itemList;
	Integer status;

	public List<SenderItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<SenderItem> itemList) {
		this.itemList = itemList;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
	/**
	 * Needs itemList to be non-null and every message id to be a decimal integer string, or
	 * parseInt throws NumberFormatException. Position keeps each item's index, e.g. the third item
	 * gets 2.
	 */
	public List<SBObjectMessage> getListSBMessage(){
		List<SBObjectMessage> lstMessage = new ArrayList<SBObjectMessage>();
		for (int i = 0; i < itemList.size(); i++) {
			SBObjectMessage newObj = new SBObjectMessage();
			String shortMessage = itemList.get(i).getShortMessage();
			Integer messageId = Integer.parseInt(itemList.get(i).getMessageId());

			newObj.key= messageId;
			newObj.value= shortMessage;
			newObj.position = i;
			lstMessage.add(newObj);

			Log.d("bbbtext, spinner i: ",""+i + ", tempextraMessage : " + itemList.get(i).getMessageExtra());
			Log.d("bbbtext, spinner i: ",""+i + ", tempShortMsg : " + shortMessage);

		}
		return lstMessage;
	}
}
