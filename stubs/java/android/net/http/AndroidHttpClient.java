/*
 * Stand-in for android.net.http.AndroidHttpClient, which the SDK no longer has: the members the
 * app calls, handed on to Apache HttpClient 4.5 with a thread-safe connection pool.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient androidClient = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(androidClient.getParams(), userAgent);
		return androidClient;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public HttpParams getParams() {
		return client.getParams();
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
