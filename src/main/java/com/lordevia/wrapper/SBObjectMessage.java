/*
 * A plain holder with public, mutable fields; the boxed key may be null.
 */
package com.lordevia.wrapper;

/**
 * One entry of SBSenderResponse.getListSBMessage(): the message id, its short message and its
 * position in the list.
 */
public class SBObjectMessage {
    public Integer key;
    public String value;
    public int position;
}
