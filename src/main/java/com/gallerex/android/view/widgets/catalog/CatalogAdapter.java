/*
 * ArrayAdapter base for catalog lists that search a page at a time. search clears the list, stores
 * new SearchParams and calls the doSearch hook with isNewSearch true. loadMore advances the stored
 * params by one page and calls doSearch with false. Subclasses fill in doSearch and createView,
 * getView reuses or creates item views and binds them, and notifyState delivers state codes to the
 * listener on the main thread.
 */
package com.gallerex.android.view.widgets.catalog;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gallerex.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CatalogAdapter<TModel extends ICatalogAdapterItemModel> extends
		ArrayAdapter<TModel> {

	public static interface ICatalogAdapterStateListener {
		public void onAdapterStateChanged(int state);
	}

	public static final class CatalogAdapterState {

		/** Signals that the adapter is loading data. */
		public static final int LOADING_DATA = 1;

		/** Signals that the adapter has finished loading data. */
		public static final int DONE_LOADING = 2;

		public static final int DATASET_CHANGED = 3;
	}

	protected Handler mHandler;

	private ICatalogAdapterStateListener mStateListener;

	public CatalogAdapter(Context context) {
		super(context, 0);
		this.init();
	}

	public CatalogAdapter(Context context, TModel[] items) {
		// The array is copied into an ArrayList because Arrays.asList is fixed-size, and
		// ArrayAdapter's add, remove and clear would throw on it.
		super(context, 0, new ArrayList<TModel>(Arrays.asList(items)));
		this.init();
	}

	private void init() {
		// A no-argument Handler binds to the constructing thread's looper, so notifyState's posts
		// reach the main thread only if the adapter is built there.
		mHandler = new Handler();
	}

	public int getEmptyViewResId() {
		return 0;
	}

	public void setStateChangeListener(ICatalogAdapterStateListener stateListener) {
		mStateListener = stateListener;
	}

	private SearchParams mSearchParams = null;

	public final void
	search(String searchString, int startIndex, int maxResults) {
		this.clear();

		mSearchParams = new SearchParams(searchString, startIndex, maxResults);
		doSearch(mSearchParams, true);
	}

	public void removeItemAt(int position) {
		TModel item = getItem(position);
		// This removes by equality, so with duplicate equal items the first match goes, not
		// necessarily the one at position.
		remove(item);
	}

	protected void
	doSearch(SearchParams searchParams, boolean isNewSearch) {
	}

	@Override
	public void addAll(TModel...items){
		// ArrayAdapter.addAll exists from Honeycomb on; older platforms add items one by one,
		// notifying after each while notify-on-change is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.addAll(items);
		} else {
			for (TModel item : items) {
				add(item);
			}
		}
	}

	protected void
	notifyState(final int newState) {

		if (mStateListener != null) {

			// A call from the main thread is delivered at once, and any other thread goes through
			// the Handler.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				mStateListener.onAdapterStateChanged(newState);
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mStateListener.onAdapterStateChanged(newState);
					}
				});
			}
		}
	}

	public void loadMore() {
		Logger.d("CatalogAdapter", "loadMore");
		// Increment the index.
		if (mSearchParams != null) {
			// loadMore does nothing until search has run once. With search("cat", 0, 20), the
			// first loadMore asks for start 20 and the next for 40.
			mSearchParams.next();

			doSearch(mSearchParams, false);
		}
	}

	public boolean
	hasMoreItems() {
		return false;
	}

	public void setItems(List<? extends TModel> results) {

		// Suppressing notification keeps clear and each add from firing, so one
		// notifyDataSetChanged covers the batch; ArrayAdapter's notifyDataSetChanged also turns
		// automatic notification back on. A null list leaves the adapter empty.
		setNotifyOnChange(false);

		clear();
		if (results != null) {
			for (TModel item : results) {
				add(item);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public final View
	getView(int position, View convertView, ViewGroup parent) {
		// convertView is assumed to come from createView. When it is null a new view is built, and
		// either way the item is bound through setViewData.
		ICatalogAdapterItemView<TModel> view = (ICatalogAdapterItemView<TModel>) convertView;
		TModel item = getItem(position);

		if (view == null) {
			view = (ICatalogAdapterItemView<TModel>) createView(
					getContext(), position, item);
		}

		setViewData(this, view, item, position);

		return (View) view;
	}

	protected void
	setViewData(CatalogAdapter<TModel> adapter, ICatalogAdapterItemView<TModel> view, TModel item,
			int position) {
		view.set(item, position);
	}

	protected abstract ICatalogAdapterItemView<? extends TModel> createView(
			Context con, int position, TModel item);

	public static class SearchParams {
		private String mQuery;
		private int mStartIndex;
		private int mPageSize;

		public SearchParams(String query, int startIndex, int maxResults) {
			mQuery = query;
			mStartIndex = startIndex;
			mPageSize = maxResults;
		}

		public String
		getQuery() {
			return mQuery;
		}

		public int
		getStartIndex() {
			return mStartIndex;
		}

		public int
		getPageSize() {
			return mPageSize;
		}

		public void
		next() {
			// This moves forward by exactly one page and does not check for overflow.
			mStartIndex += mPageSize;
		}
	}

	public static class SearchResults<T> {

		private T[] mItems;
		private boolean mHasMoreItems;

		public SearchResults(T[] items, boolean hasMoreItems) {
			mItems = items;
			mHasMoreItems = hasMoreItems;
		}

		public T[]
		getItems() {
			return mItems;
		}

		public boolean
		hasMoreItems() {
			return mHasMoreItems;
		}
	}
}
