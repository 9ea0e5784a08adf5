/*
 * Holds the MMS center url, proxy host and port used to reach MMS. It can be built directly or
 * parsed from a "key=value|key=value" descriptor. The address to connect to is the proxy when one
 * is set, otherwise the MMSC.
 */
package com.gallerex.android.chat.driver.sms.mms;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Describes a single APN (access point name) as returned by ApnHelper.
 */
public class APN {
  public String mmsc;
  public String proxy;
  /**
   * Zero when the descriptor gives no port.
   */
  public int port;

  public APN(String mmsCenterUrl, String mmsProxy, int mmsPort) {
    mmsc = mmsCenterUrl;
    proxy = mmsProxy;
    port = mmsPort;
  }

  public String getAddress() {
    if (TextUtils.isEmpty(proxy)) {
      return mmsc;
    } else {
      return proxy;
    }
  }

  /**
   * An APN whose descriptor lacked "mmsc" has a null mmsc and is invalid.
   */
  public boolean isValid() {
    return !TextUtils.isEmpty(mmsc);
  }

  /**
   * Parses a descriptor of the form "key=value|key=value|...".
   */
  public static APN fromString(String apnDescriptor) {
    HashMap<String,String> map = new HashMap<String, String>();
    // The pipe is escaped because split takes a regular expression, in which "|" alone means
    // alternation.
    final String[] descTokens = apnDescriptor.split("\\|");
    for (String token : descTokens) {
      final String[] pair = token.split("=");
      // Tokens without "=", and tokens whose value itself contains "=", do not split into exactly
      // two pieces and are skipped.
      if (pair.length == 2) {
        map.put(pair[0], pair[1]);
      }
    }
    final String mmsc = map.get("mmsc");
    final String proxy = map.get("proxy");
    final String pstr = map.get("port");
    // A non-numeric port makes Integer.valueOf throw NumberFormatException out of fromString.
    final int port = TextUtils.isEmpty(pstr) ? 0 : Integer.valueOf(pstr);
    return new APN(mmsc, proxy, port);
  }
}
