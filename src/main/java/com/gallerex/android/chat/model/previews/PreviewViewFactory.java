/*
 * Tells a chat adapter which of two row types a preview descriptor needs and builds the matching
 * view: a YouTube preview for video links and a web page preview for web pages. The numbers from
 * getItemType must stay below getItemTypeCount and must match the view that createView builds for
 * the same type.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.views.IChatAdapterViewFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor.PreviewType;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

public class PreviewViewFactory implements IChatAdapterViewFactory<PreviewDescriptor>{

	@Override
	public int getItemTypeCount() {
		// Must equal the number of distinct values getItemType can return, which are 0 and 1.
		return 2;
	}

	@Override
	public int getItemType(AbsChatItemModel model) {
		int rv = -1;
		PreviewDescriptor preview = (PreviewDescriptor) model;
		PreviewType type = preview.getType();
		switch(type){
		case YOUTUBE_VIDEO:
			rv = 0;
			break;		
		case WEB_PAGE:
			rv = 1;
			break;
		default:   
			// Any other preview type is rejected here and in createView with
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
		return rv;
	}

	@Override
	public ICatalogAdapterItemView<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel model) {
		PreviewDescriptor preview = (PreviewDescriptor) model;
		PreviewType type = preview.getType();
		AbstractPreview<?> rv = null;
		switch(type){
		case YOUTUBE_VIDEO:
			rv = new YouTubePreview(context);
			break;
		case WEB_PAGE:
			rv = new WebPagePreview(context);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return rv;
	}

}
