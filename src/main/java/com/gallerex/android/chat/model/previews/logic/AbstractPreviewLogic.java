/*
 * Defines per-type preview behaviour: snippets for generated and ungenerated previews, and filling
 * in a preview's data.
 */
package com.gallerex.android.chat.model.previews.logic;

import com.gallerex.android.model.descriptors.PreviewDescriptor;

public abstract class AbstractPreviewLogic {

	public abstract String getSnippet(PreviewDescriptor preview);
	public abstract String getDefaultSnippet(PreviewDescriptor preview);
	public abstract void generatePreview(PreviewDescriptor preview) throws Exception;
	
}
