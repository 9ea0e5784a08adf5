/*
 * Sends preview work to the shared logic instance for the preview's type. The kind of snippet
 * depends on whether the preview is generated.
 */
package com.gallerex.android.chat.model.previews.logic;

import com.gallerex.android.model.descriptors.PreviewDescriptor;

public class PreviewLogic {
	
	/**
	 * Only WEB_PAGE and YOUTUBE_VIDEO are mapped. Any other type throws IllegalArgumentException.
	 */
	public static AbstractPreviewLogic getByType(PreviewDescriptor.PreviewType type) {
		
		switch (type) {
		case WEB_PAGE:
			return WebPagePreviewLogic.getInstance();
		case YOUTUBE_VIDEO:
			return YouTubePreviewLogic.getInstance();
		default:
			throw new IllegalArgumentException();
		}
		
	}

	public static String getSnippet(PreviewDescriptor preview) {
		// A generated YouTube preview gets its title followed by the YouTube text. An ungenerated
		// one gets only that text.
		return preview.isGenerated() ? getByType(preview.getType()).getSnippet(preview) : getByType(preview.getType()).getDefaultSnippet(preview);
	}
	
	public static void generatePreview(PreviewDescriptor preview) throws Exception {
		getByType(preview.getType()).generatePreview(preview);
	}
}
