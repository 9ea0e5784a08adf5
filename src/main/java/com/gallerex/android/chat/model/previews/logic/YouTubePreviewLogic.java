/*
 * Builds YouTube previews by fetching a video's details by its id and storing the title,
 * description and high-quality thumbnail URL in the preview. YouTubePreview reads them back when
 * it binds. getSnippet combines the title with a fixed text, and getDefaultSnippet uses the text
 * alone.
 */
package com.gallerex.android.chat.model.previews.logic;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.contentproviders.youtube.YouTubeInterface;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.utils.Logger;

/**
 *
 * Preview-logic for handling YouTube.
 * 
 */
public class YouTubePreviewLogic extends AbstractPreviewLogic {

	/*
	 * Singleton
	 */
	private static YouTubePreviewLogic sInstance = null;
	private static final String TAG = "YouTubePreviewLogic";

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static YouTubePreviewLogic getInstance() {

		if (sInstance == null) {
			sInstance = new YouTubePreviewLogic();
		}

		return sInstance;
	}

	@Override
	public String getSnippet(PreviewDescriptor preview) { 		
		String title;
		
		title = preview.getString("videoTitle");

		// For example, a title T gives "T " followed by the YouTube text.
		return title + " " + InviApplication.getInstance().getResources().getString(R.string.youtube_message);	
	}

	@Override
	public String getDefaultSnippet(PreviewDescriptor preview) {
		return InviApplication.getInstance().getResources().getString(R.string.youtube_message);			
	}

	@Override
	public void generatePreview(PreviewDescriptor preview) {

		String videoId = preview.getString("videoId");
		YouTubeInterface.YouTubeVideoInfoResponse youtubeResponse = YouTubeInterface.getInstance().getVideoInfo(videoId);
		
		// If there is no response or no data, nothing is stored and the preview stays ungenerated.
		if (youtubeResponse != null && youtubeResponse.data != null) {
			YouTubeInterface.YouTubeVideoInfoResponse.Data data = youtubeResponse.data;
			
			preview.putString("videoTitle", data.title);
			preview.putString("videoDescription", data.description);
			// The stored "videoThumbnail" value is the one YouTubePreview compares with its image
			// tag.
			preview.putString("videoThumbnail", data.thumbnail.hqDefault);
			
			preview.setGenerated(true);
		} else {
			Logger.e(TAG, "Failed to load video");
		}
	}
}
