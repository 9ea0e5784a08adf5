/*
 * Feeds YouTube search pages into the chat's content catalog. Each result becomes a
 * YouTubeAdapterItemModel shown in a YouTubeCatalogItemView. When a row is chosen, its model
 * builds the message itself.
 */
package com.gallerex.android.contentproviders.youtube;

import android.content.Context;

import com.gallerex.android.chat.model.ChatAddibleContentAdapter;
import com.gallerex.android.contentproviders.youtube.model.YouTubeAdapterItemModel;
import com.gallerex.android.contentproviders.youtube.view.YouTubeCatalogItemView;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

/**
 * YouTube search results as catalog rows.
 */
public class YouTubeCatalogAdapter extends ChatAddibleContentAdapter<YouTubeAdapterItemModel> {

	public YouTubeCatalogAdapter(Context context) {
		super(context);
	}

	/**
	 * The search bar's hint comes from its layout.
	 */
	@Override
	public int getSearchHintResId() {
		return 0;
	}

	@Override
	public MessageDescriptor itemToMessage(int itemIndex) {
		return getItem(itemIndex).toMessage();
	}

	/**
	 * Runs the search on the calling thread. Null when the request failed; an empty page when
	 * nothing matched.
	 */
	@Override
	public SearchResults<YouTubeAdapterItemModel> getBackgroundSearchResults(SearchParams params) {
		YouTubeInterface.YouTubeSearchResponse response = YouTubeInterface.getInstance().search(params.getQuery(),
				params.getStartIndex(), params.getPageSize());
		// An answer without a data object is also reported as null, which keeps it apart from a
		// valid empty page.
		if (response == null || response.data == null) {
			return null;
		}
		YouTubeInterface.YouTubeSearchResponse.Data.Item[] items = response.data.items;
		// items is absent when nothing matched, so this gives an empty array here rather than a
		// null.
		int count = items == null ? 0 : items.length;
		YouTubeAdapterItemModel[] models = new YouTubeAdapterItemModel[count];
		for (int i = 0; i < count; i++) {
			models[i] = new YouTubeAdapterItemModel(items[i]);
		}
		// startIndex counts from 1, so a page starting at 1 with 50 items out of 120 leaves more.
		boolean hasMore = response.data.startIndex - 1 + count < response.data.totalItems;
		// For a last page, startIndex 101 with 20 items out of 120 gives 100 + 20 = 120, which is
		// not below 120, so hasMore is false.
		return new SearchResults<YouTubeAdapterItemModel>(models, hasMore);
	}

	@Override
	protected ICatalogAdapterItemView<? extends YouTubeAdapterItemModel> createView(Context con, int position,
			YouTubeAdapterItemModel item) {
		// Position and item are not used to build the row view.
		return new YouTubeCatalogItemView(con);
	}
}
