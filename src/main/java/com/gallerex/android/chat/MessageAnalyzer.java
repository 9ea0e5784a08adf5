package com.gallerex.android.chat;

import android.util.Patterns;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.utils.images.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links in a text message and gives the message one preview per link: a YouTube preview
 * for a link to a YouTube video, a web page preview for any other link. The previews are then
 * generated in the background, which fetches their title and picture and stores them.
 */
public class MessageAnalyzer {

	/**
	 * youtube.com/watch?v=ID (v may follow other parameters), youtube.com/embed/ID,
	 * youtube.com/v/ID and youtu.be/ID; group 1 is the 11-character video id.
	 */
	private static final Pattern YOUTUBE_VIDEO = Pattern.compile(
			"(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]{11})", Pattern.CASE_INSENSITIVE);

	private static MessageAnalyzer sInstance;

	public static synchronized MessageAnalyzer getInstance() {
		if (sInstance == null) {
			sInstance = new MessageAnalyzer();
		}
		return sInstance;
	}

	/**
	 * Does nothing for a message that is not text or already has its previews. A link without a
	 * scheme, such as www.example.com, gets http://.
	 */
	public void createPreviews(MessageDescriptor message) {
		String text = message.getText();
		if (message.getType() != MessageDescriptor.MessageType.TEXT || message.previewsGenerated() || text == null) {
			return;
		}
		List<PreviewDescriptor> previews = new ArrayList<PreviewDescriptor>();
		Matcher links = Patterns.WEB_URL.matcher(text);
		while (links.find()) {
			String url = links.group();
			Matcher video = YOUTUBE_VIDEO.matcher(url);
			previews.add(video.find() ? PreviewDescriptor.createYouTubePreview(message, video.group(1))
					: PreviewDescriptor.createWebPagePreview(message, url.contains("://") ? url : "http://" + url));
		}
		message.setPreviews(previews.toArray(new PreviewDescriptor[previews.size()]));
		for (PreviewDescriptor preview : previews) {
			ImageLoader.getInstance().generatePreview(preview);
		}
	}
}
