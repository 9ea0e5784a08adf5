/*
 * Supplies the APN settings used for MMS. getMmsApns currently returns a one-entry list built from
 * fixed values, and the column-name constants sit alongside it.
 */
package com.gallerex.android.chat.driver.sms.mms;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ApnHelper {
  private static final String TAG = "ApnHelper";
  public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
  public static final String MMSC = "mmsc";
  public static final String MMSPROXY = "mmsproxy";
  public static final String MMSPORT = "mmsport";
  public static final String TYPE = "type";
  
  /**
   * Gets the list of MMS APNs. Currently a single fixed MMSC is returned.
   */
  public static List<APN> getMmsApns(Context context) {
    List<APN> results = new ArrayList<APN>();
   
    // The proxy is empty, so getAddress on this entry returns the MMSC, and the port is 0.
    results.add(new APN("http://mms.msg.eng.t-mobile.com/mms/wapenc", "", 0));
    
    return results;
  }
}
