/*
 * Builds YouTube data API URLs, runs them as GET requests through the app's ServerRequestFactory,
 * and maps the JSON answer onto the nested response classes with JSONconverter. getVideoInfo and
 * search share the private get, which returns null for any failed request, so callers must check
 * for null. The static helpers only format watch and thumbnail links from a video id.
 */
package com.gallerex.android.contentproviders.youtube;

import com.gallerex.android.InviApplication;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.utils.JSON.JSONconverter;
import com.gallerex.android.utils.Logger;

import org.apache.http.HttpStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Video info and search through the YouTube data API (v2, JSON-C). The response classes hold the
 * fields of its "data" object that the app reads.
 */
public class YouTubeInterface {

	private static final String TAG = "YouTubeInterface";

	private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

	private static final String VIDEOS_URL = "https://gdata.youtube.com/feeds/api/videos";

	/**
	 * Created lazily on the first getInstance call. The instance has no fields of its own.
	 */
	private static YouTubeInterface sInstance = null;

	public static YouTubeInterface getInstance() {
		if (sInstance == null) {
			sInstance = new YouTubeInterface();
		}
		return sInstance;
	}

	public static String getVideoUri(String videoId) {
		return "http://www.youtube.com/watch?v=" + videoId;
	}

	public static String getVideoThumbnailUri(String videoId) {
		return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
	}

	/**
	 * Null when the request fails or is not answered with 200.
	 */
	public YouTubeVideoInfoResponse getVideoInfo(String videoId) {
		return get(VIDEOS_URL + "/" + videoId + "?v=2&alt=jsonc&key=" + API_KEY, YouTubeVideoInfoResponse.class);
	}

	/**
	 * One page of results; startIndex counts from 1.
	 */
	public YouTubeSearchResponse search(String query, int startIndex, int maxResults) {
		try {
			// The query is URL-encoded as UTF-8 so that spaces and symbols survive. Paging uses
			// start-index and max-results; for example, the second page of 25 results starts at
			// index 26.
			return get(VIDEOS_URL + "?v=2&alt=jsonc&key=" + API_KEY + "&q=" + URLEncoder.encode(query, "UTF-8")
					+ "&start-index=" + startIndex + "&max-results=" + maxResults, YouTubeSearchResponse.class);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private <T> T get(String url, Class<T> responseClass) {
		ServerRequestFactory.ServerHttpRequest request = InviApplication.getInstance().getServerRequestFactory()
				.newGetRequest(url, null, true);
		// Anything other than a completed exchange with status 200 and a body is logged with its
		// URL and code, and then returned as null. For example, a 304 answer also gives null.
		if (!request.execute() || request.getResultCode() != HttpStatus.SC_OK || request.getResponse() == null) {
			Logger.e(TAG, "YouTube request failed: " + url + ", responseCode=" + request.getResultCode());
			return null;
		}
		return JSONconverter.fromJSON(request.getResponse(), responseClass);
	}

	public static class Thumbnail {
		public String sqDefault;
		public String hqDefault;
	}

	public static class YouTubeVideoInfoResponse {
		public Data data;

		public static class Data {
			public String title;
			public String description;
			public Thumbnail thumbnail;
		}
	}

	/**
	 * totalItems and startIndex are what YouTubeCatalogAdapter uses to decide whether more pages
	 * exist.
	 */
	public static class YouTubeSearchResponse {
		public Data data;

		public static class Data {
			public int totalItems;
			public int startIndex;
			/** Absent from the answer when nothing matched. */
			public Item[] items;

			public static class Item {
				public String id;
				public String title;
				public String uploader;
				public int viewCount;
				/** Seconds. */
				public int duration;
				public Thumbnail thumbnail;
			}
		}
	}
}
