/*
 * Base class for catalog adapters whose searches run as one task at a time: each doSearch cancels
 * any running task and starts a new one. The task reports LOADING_DATA, asks the subclass for
 * results through getBackgroundSearchResults, appends the returned items and reports DONE_LOADING.
 * Subclasses also supply a search hint resource and turn an item index into a message.
 */
package com.gallerex.android.chat.model;

import android.content.Context;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.view.widgets.catalog.CatalogAdapter;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;

public abstract class ChatAddibleContentAdapter<T extends ICatalogAdapterItemModel> extends CatalogAdapter<T> {
	
	private static final String TAG = "ChatAddibleContentAdapter";

	private SearchTask mSearchTask = null;
	/**
	 * Starts true, so more items are reported before any search finishes. Only a search that
	 * returns non-null results and was not cancelled updates it.
	 */
	private boolean mHasMoreSearchResults = true;

	public ChatAddibleContentAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected final void doSearch(SearchParams params, boolean isNewSearch) {
		// The earlier task is cancelled so that its results are not appended once the new search
		// is under way.
		if (mSearchTask != null) {
			mSearchTask.cancel();
		}
		mSearchTask = new SearchTask(params);
		mSearchTask.execute();
	}
	
	@Override
	public boolean hasMoreItems() {
		return mHasMoreSearchResults;
	}

	public abstract int getSearchHintResId();
	public abstract MessageDescriptor itemToMessage(int itemIndex);
	public abstract SearchResults<T> getBackgroundSearchResults(SearchParams params);
	
	
	private class SearchTask extends AsyncTaskExecutor.InviAsyncTask<T[]> {

		private SearchParams mSearchParams;

		public SearchTask(SearchParams params) {
			mSearchParams = params;
		}

		@SuppressWarnings("unchecked")
		protected T[] onExecute() {
			T[] result = null;
			try {
				SearchResults<T> results = getBackgroundSearchResults(mSearchParams);
				// Null results, a cancelled task or any caught failure leave result null, so
				// nothing is added, but DONE_LOADING is still reported.
				if (results != null && !isCancelled()) {
					mHasMoreSearchResults = results.hasMoreItems();
					result = results.getItems();
				}
			} catch (Throwable t) {
				Logger.e(TAG, t);
			}
			return result;
		}

		protected void onPreExecute() {
			// 1: loading started
			notifyState(CatalogAdapterState.LOADING_DATA);
		}

		protected void onPostExecute(T[] result) {
			if (result != null) {
				// Change notification stays off while the batch is added, and the list is
				// refreshed once afterwards. Items are appended to what the adapter already holds,
				// not swapped in.
				setNotifyOnChange(false);
				for (T catalogAdapterItem : result) {
					add(catalogAdapterItem);
				}
				notifyDataSetChanged();
			}
			// 2: loading finished
			notifyState(CatalogAdapterState.DONE_LOADING);
		}
	}
	
}
