/*
 * Fetches remote data over plain HTTP GET and asks Android for routes to hosts.
 * downloadAndSaveImage and downloadImage both open their stream through getInputStreamForUri,
 * which applies a 10 s connect and 30 s read timeout. downloadAndSaveImage copies the bytes to a
 * file, while downloadImage decodes them into a Bitmap. The route methods turn a host name into an
 * int with lookupHost, then pass it to ConnectivityManager.requestRouteToHost.
 */
package com.gallerex.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.utils.images.cache.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class NetworkUtils {

  private final static String TAG = "NetworkUtils";

  private final static int SOCKET_READ_TIMEOUT = 30000;
  private final static int SOCKET_CONNECT_TIMEOUT = 10000;

  /**
   * Copies the response into fileToSave in 32 KiB chunks. Any exception, including a bad URL or an
   * HTTP error, is logged and gives false, and the file may then hold partial data.
   */
  public static boolean downloadAndSaveImage(String url, File fileToSave) {
    boolean success;
    byte[] buffer = new byte[32 * 1024];
    InputStream in = null;
    BufferedOutputStream out = null;
    try {
      in = getInputStreamForUri(url);
      out = new BufferedOutputStream(new FileOutputStream(fileToSave));

      int nRead;
      while ((nRead = in.read(buffer)) != -1)
        out.write(buffer, 0, nRead);
      success = true;
    } catch (Exception e) {
      Logger.e(TAG, e);
      success = false;
    } finally {
      // Each stream is closed on its own, so a failed download still releases the file and the
      // connection. Errors while closing are ignored.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      if (out != null) {
        try {
          out.flush();
          out.close();
        } catch (IOException e) {
        }
      }
    }
    return success;
  }

  /**
   * Returns null if every attempt runs out of memory or any exception occurs. It also returns null
   * if BitmapFactory cannot decode the data.
   */
  public static Bitmap downloadImage(String url, boolean hasTransparency) {
    Bitmap bitmap = null;
    InputStream in = null;
    boolean cleared = false;
    BitmapFactory.Options opts = BitmapUtils.getMutableBitmapOptions(hasTransparency);
    opts.inSampleSize = 1;
    try {
      // Retry sequence: the first OutOfMemoryError clears the memory cache and retries at
      // inSampleSize 1. Later errors double the sample size to 2, 4 and then 8. A failure at 8
      // raises it to 16, which ends the loop with bitmap still null.
      while (opts.inSampleSize <= 8) {
        // Each attempt reopens the URL, because the previous stream has already been partly
        // consumed by the failed decode.
        if (in != null) {
          in.close();
        }
        in = getInputStreamForUri(url);
        try {
          bitmap = BitmapFactory.decodeStream(in, null, opts);
          break;
        } catch (OutOfMemoryError oome) {
          if (cleared == false) {
            cleared = true;
            Logger.e(TAG, oome + ". Memory cache cleared, going to try again");
            Cache.memoryCache.clear();
          } else {
            opts.inSampleSize <<= 1;
            if (opts.inSampleSize <= 8) {
              Logger.e(TAG, "downloadImage: " + url + ": " + oome.toString() + ", Going to try again with inSampleSize="
                  + opts.inSampleSize);
            } else {
              Logger.e(TAG, oome);
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.e(TAG, e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    return bitmap;
  }

  /**
   * The caller owns the returned stream and must close it.
   */
  private static InputStream getInputStreamForUri(String url) throws IOException {
    URL _url = new URL(url);
    HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();
    urlConnection.setReadTimeout(SOCKET_READ_TIMEOUT);
    urlConnection.setConnectTimeout(SOCKET_CONNECT_TIMEOUT);
    urlConnection.setRequestMethod("GET");
    urlConnection.setDoInput(true);
    urlConnection.connect();
    return new BufferedInputStream(urlConnection.getInputStream());
  }

  public static int lookupHost(String hostname) {
    InetAddress inetAddress;
    try {
      inetAddress = InetAddress.getByName(hostname);
    } catch (UnknownHostException e) {
      return -1;
    }
    byte[] addrBytes;
    int addr;
    addrBytes = inetAddress.getAddress();
    addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8)
        | (addrBytes[0] & 0xff);
    return addr;
  }

  /**
   * Does nothing below API level 14. Otherwise it throws IOException if the host is unknown or no
   * route can be requested.
   */
  public static void ensureRouteToHost(String url) throws IOException {
    if (Build.VERSION.SDK_INT >= 14) {
      final ConnectivityManager cm = InviApplication.getInstance().getConnectivityManager();

      int addr = lookupHost(Uri.parse(url).getHost());
      if (addr == -1) {
        throw new IOException("Cannot establish route for " + url + ": Unknown host");
      }

      NetworkInfo info = cm.getActiveNetworkInfo();
      // Only the WiFi route is requested when WiFi is the active network. If that request is
      // refused, or another network is active, it falls back to the mobile route.
      if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
          && cm.requestRouteToHost(ConnectivityManager.TYPE_WIFI, addr)) {
        // Fast path: we're connected to WiFi and the route
        // was available.
        Logger.d(TAG, "ensureRouteToHost " + addr + " OK!");
      } else {
        // Otherwise request the route over the mobile network.
        if (!cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, addr)) {
          throw new IOException("Cannot establish route to " + addr + " for " + url);
        }
      }
    }
  }

  /**
   * Looks up the given string directly as the host name and throws if the route request is
   * refused.
   */
  public static void ensureRouteToHost(String url, int connectionType) throws IOException {
    final ConnectivityManager cm = InviApplication.getInstance().getConnectivityManager();
    if (!cm.requestRouteToHost(connectionType, lookupHost(url))) {
      throw new IOException("Cannot establish route to " + url);
    }
  }

  /**
   * Returns false both when the host cannot be resolved and when the system refuses the
   * high-priority mobile route.
   */
  public static boolean requestMobileConnectionForAddress(String address) {
    ConnectivityManager connManager = InviApplication.getInstance().getConnectivityManager();
    String host = StringUtils.extractHostFromUrl(address);
    Logger.d(TAG, "Source address: " + address + ", Destination host address to route: " + host);
    // extractHostFromUrl can yield an empty string, for example when the input starts with a
    // slash. In that case the whole address is used as the host.
    if (TextUtils.isEmpty(host)) {
      host = address;
    }
    boolean established = false;
    int addr = lookupHost(host);
    if (addr == -1) {
      Logger.e(TAG, "Wrong host address transformation, result was -1");
    } else {
      established = connManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addr);
      Logger.d(TAG, "requestRouteToHost result successful: " + established);
      if (!established) {
        Logger.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
      }
    }
    return established;
  }
}
