/*
 * Same MMS handling as MmsReceiver, under a separate receiver class.
 */
package com.gallerex.android.receivers;

public class MmsReceiverLegacy extends MmsReceiver {

}
