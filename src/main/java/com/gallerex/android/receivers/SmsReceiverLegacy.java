/*
 * Same SMS handling as SmsReceiver, under a separate receiver class.
 */
package com.gallerex.android.receivers;

public class SmsReceiverLegacy extends SmsReceiver {

}
