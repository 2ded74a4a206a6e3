/*
 * One process-wide static value, null until something assigns it.
 */
package com.lordevia.wrapper;

public class SBTimeService {

    // The company id given to SBAPIReceiverService.init
    public static String mKey;
}
