package com.gallerex.android.chat.driver.sms.mms;

import android.content.Context;

import com.gallerex.android.utils.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * HTTP exchange of MMS PDUs with the MMSC.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";

    /**
     * POSTs (method 1) the PDU to, or GETs (method 2) a PDU from, the url, through the proxy if set.
     * @param token identifies the transfer in the log
     * @return the response body
     */
    public static byte[] httpConnection(Context context, long token, String url, byte[] pdu, int method,
            boolean isProxySet, String proxyHost, int proxyPort) throws IOException {
        Logger.d(TAG, "httpConnection token=" + token + " method=" + method + " url=" + url);
        Proxy proxy = isProxySet ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)) : Proxy.NO_PROXY;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            connection.setRequestProperty("Accept", "*/*, " + MMS_CONTENT_TYPE);
            if (method == 1) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", MMS_CONTENT_TYPE);
                connection.setFixedLengthStreamingMode(pdu.length);
                OutputStream out = connection.getOutputStream();
                out.write(pdu);
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
