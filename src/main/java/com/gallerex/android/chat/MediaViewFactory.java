/*
 * Turns a chat message, or a numeric type code, into the view that shows or creates media.
 * createRichMediaViewFromMessage looks at a message's previews, or at its picture when it has
 * none, and picks a type code and an identifier. It then hands both to createRichMediaView, which
 * maps the code to a view bound to that message. createMenuMediaView maps the remaining codes to
 * views built without any message. Both switches return null for a code they don't handle, so
 * callers must check the result.
 */
package com.gallerex.android.chat;

import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.chat.views.addmenu.AppMediaView;
import com.gallerex.android.chat.views.addmenu.MediaGeneratorMenu;
import com.gallerex.android.chat.views.camera.CameraMediaView;
import com.gallerex.android.chat.views.image.CameraImageView;
import com.gallerex.android.chat.views.image.GalleryImageView;
import com.gallerex.android.chat.views.image.GalleryMediaView;
import com.gallerex.android.chat.views.image.ImageMediaView;
import com.gallerex.android.chat.views.web.FacebookMediaView;
import com.gallerex.android.chat.views.web.Game2048MediaView;
import com.gallerex.android.chat.views.web.TumblrMediaView;
import com.gallerex.android.chat.views.web.TwitterMediaView;
import com.gallerex.android.chat.views.web.WebMediaView;
import com.gallerex.android.chat.views.web.WebMessageMediaView;
import com.gallerex.android.chat.views.youtube.YouTubeMediaView;
import com.gallerex.android.chat.views.youtube.YouTubeMessageMediaView;
import com.gallerex.android.chat.views.youtube.YouTubeNativePlayerMediaView;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;

import org.apache.commons.lang3.StringUtils;

public class MediaViewFactory {
	
	private static final String TAG = MediaViewFactory.class.getName();
	
	/**
	 * Type codes shared by both factory methods. Codes 1–3 and 7–9 are handled by
	 * createRichMediaView, and codes 4–6 and 10–15 by createMenuMediaView; passing a code to the
	 * other method yields null.
	 */
	public class MediaViewType {
		public static final int TYPE_YOUTUBE_PLAYER = 1;
		public static final int TYPE_WEBPAGE = 2;
		public static final int TYPE_IMAGE = 3;
		public static final int TYPE_MENU = 4;
		public static final int TYPE_CAMERA = 5;
		public static final int TYPE_GALLERY = 6;
		public static final int TYPE_GALLERY_IMAGE = 7;
		public static final int TYPE_CAMERA_IMAGE = 8;
		public static final int TYPE_YOUTUBE = 9;
		public static final int TYPE_YOUTUBE_SEARCH = 10;
		public static final int TYPE_BROWSER = 11;
		public static final int TYPE_FACEBOOK = 12;
		public static final int TYPE_TWITTER = 13;
		public static final int TYPE_TUMBLR = 14;
		public static final int TYPE_GAME_2048 = 15;
	}
	
	/**
	 * Only the first preview of type YouTube video or web page decides the view, because the loop
	 * returns on it; previews of other types are skipped. Example: previews [a preview of another
	 * type, WEB_PAGE with url u, YOUTUBE_VIDEO] yield a WebMessageMediaView for u.
	 */
	public static IMediaView createRichMediaViewFromMessage(MessageDescriptor md) {
		PreviewDescriptor[] pds = md.getPreviews();
		
		// With no previews, only picture messages get a view; every other type, text included,
		// yields null.
		if (pds == null || pds.length <= 0) {
			if(md.getType().compareTo(MessageDescriptor.MessageType.PICTURE)==0){
				String localImgeUrl = md.asPictureMessage().getImageLocalUri();
				String imageUrl = md.asPictureMessage().getImageUri();
				// The local URI is used when it is non-blank, and imageUrl otherwise. For example,
				// a local value of "" or only whitespace falls back to imageUrl.
				String imgUri=StringUtils.isNotBlank(localImgeUrl)?localImgeUrl:imageUrl;
				return createRichMediaView(MediaViewType.TYPE_IMAGE,md,imgUri);
			}
			if(md.getType().compareTo(MessageDescriptor.MessageType.TEXT)==0){
				return null;
			}
			return null;
		}
		
		for (PreviewDescriptor pd : pds) {
			
			if (pd.getType().compareTo(PreviewDescriptor.PreviewType.YOUTUBE_VIDEO) == 0) {
				String vid = pd.getString("videoId");
				return createRichMediaView(MediaViewType.TYPE_YOUTUBE_PLAYER,md,vid);
			}
			
			if (pd.getType().compareTo(PreviewDescriptor.PreviewType.WEB_PAGE) == 0) {
				String url = pd.getString("url");
				return createRichMediaView(MediaViewType.TYPE_WEBPAGE,md,url);
			}

			// TODO add other types
		}
		
		return null;
	}
	
	/**
	 * identifier is the video id, page URL or image URI, depending on type. The gallery-image,
	 * camera-image and native-player views get null instead of fromMessage, so they are not tied
	 * to a message.
	 */
	public static IMediaView createRichMediaView(int type, MessageDescriptor fromMessage, String identifier) {
		IMediaView view = null;
		
		switch (type) {
		case MediaViewType.TYPE_YOUTUBE_PLAYER:
			view = new YouTubeMessageMediaView(identifier,fromMessage);
			break;
		case MediaViewType.TYPE_WEBPAGE:
			view = new WebMessageMediaView(identifier,fromMessage);
			break;
		case MediaViewType.TYPE_IMAGE:
			view = new ImageMediaView(identifier,fromMessage);
			break;
		case MediaViewType.TYPE_GALLERY_IMAGE:
			view = new GalleryImageView(identifier,null);
			break;
		case MediaViewType.TYPE_CAMERA_IMAGE:
			view = new CameraImageView(identifier,null);
			break;
		case MediaViewType.TYPE_YOUTUBE:
			view = new YouTubeNativePlayerMediaView(identifier,null);
			break;
		default:
			break;
		}
		
		return view;
	}
	
	/**
	 * Builds the views for codes not tied to a message. The switch has no default, so any other
	 * code returns null.
	 */
	public static AppMediaView createMenuMediaView(int type) {
		AppMediaView view = null;
		
		switch (type) {
		case MediaViewType.TYPE_MENU:
			view = new MediaGeneratorMenu();
			break;
		case MediaViewType.TYPE_CAMERA:
			view = new CameraMediaView();
			break;
		case MediaViewType.TYPE_GALLERY:
			view = new GalleryMediaView();
			break;
		case MediaViewType.TYPE_YOUTUBE_SEARCH:
			view = new YouTubeMediaView();
			break;
		case MediaViewType.TYPE_BROWSER:
			view = new WebMediaView(null, null);
			break;
		case MediaViewType.TYPE_FACEBOOK:
			view = new FacebookMediaView();
			break;
		case MediaViewType.TYPE_TWITTER:
			view = new TwitterMediaView();
			break;
		case MediaViewType.TYPE_TUMBLR:
			view = new TumblrMediaView();
			break;
		case MediaViewType.TYPE_GAME_2048:
			view = new  Game2048MediaView();
			break;
		}
		
		return view;
	}
}
