/*
 * Wraps a BaseAdapter and fills it page by page through an IPaginatedAdapterLoader. Counts, items,
 * ids and views are delegated to the wrapped adapter, except at the loader position: the last row
 * when loading top-down, the first otherwise. While the shared state still reports more items,
 * that position shows a loading view and starts a LoadNextPageTask. The task fetches page
 * mPagesLoaded in onExecute and appends it in onPostExecute. mLoadingNextPage allows one task at a
 * time, and mGeneration lets reset discard results of earlier tasks.
 */
package com.gallerex.android.utils.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.gallerex.android.R;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaginatedAdapter<T> extends BaseAdapter
{
	private static final String TAG = "PaginatedAdapter";
	
	private Context mContext;
	private BaseAdapter mWrappedAdapter;
	private IPaginatedAdapterLoader<T> mAdapterLoader;
	private ListView mListView;
	private boolean mTopDownLoading; 
	
	private View mLoadingView = null;
	private AtomicBoolean mLoadingNextPage = new AtomicBoolean(false);
	private PaginatedAdapterState mState = new PaginatedAdapterState();
	private int mPagesLoaded = 0;
	private int mTotalLoadedItems = 0;
	/**
	 * Bumped by reset; a task whose captured value differs drops its result.
	 */
	private int mGeneration = 0;
	
	public PaginatedAdapter(
			ListView listView, 
			BaseAdapter wrappedAdapter, 
			IPaginatedAdapterLoader<T> adapterLoader)
	{
		this(listView, wrappedAdapter, adapterLoader, true);
	}

	public PaginatedAdapter(
			ListView listView, 
			BaseAdapter wrappedAdapter, 
			IPaginatedAdapterLoader<T> adapterLoader,
			boolean topDownLoading)
	{
		mListView = listView;
		mContext = mListView.getContext();
		
		mAdapterLoader = adapterLoader;
		mWrappedAdapter = wrappedAdapter;
		mTopDownLoading = topDownLoading;
		
		// Passing false keeps these callbacks from notifying the wrapped adapter again, which
		// would fire this observer in a loop.
		mWrappedAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged(false);
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated(false);
			}
		});
		
		loadNextPage();
	}
	
	public void reset() 
	{
		mState.setHasMoreItems(true);
		mPagesLoaded = 0;
		mTotalLoadedItems = 0;
		mAdapterLoader.reset();
		// Makes any running task drop its page instead of appending it after the reset; clearing
		// the flag then lets a new task start at once.
		mGeneration++;
		mLoadingNextPage.set(false);
		loadNextPage();
	}
	
	@Override
	public int getCount() 
	{
		return mWrappedAdapter.getCount();
	}

	@Override
	public Object getItem(int position) 
	{
		return position >= mWrappedAdapter.getCount() ? null : mWrappedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return mWrappedAdapter.getItemId(position);
	}

	@Override
	public int getViewTypeCount() 
	{
		return mWrappedAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		// -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list does not recycle the loading view
		// into ordinary rows.
		return isLoaderItemPosition(position) ? -1 : mWrappedAdapter.getItemViewType(position);
	}
	
	private boolean isLoaderItemPosition(int position)
	{
		// getCount is not enlarged, so the loading view takes the place of the wrapped adapter's
		// last or first item.
		return  (mTopDownLoading && position == mWrappedAdapter.getCount() - 1) || 
				(!mTopDownLoading && position == 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		boolean isLoaderItemPosition = isLoaderItemPosition(position);
		
		View view = null;
		if (isLoaderItemPosition && mState.hasMoreItems()) 
		{
			if (mLoadingView == null) {
				mLoadingView = getLoadingView();
			}
			
			// getView runs on every layout of this row; the guard in loadNextPage keeps it to one
			// task.
			loadNextPage();
			view = mLoadingView;			
		} 
		else 
		{
			view = mWrappedAdapter.getView(position, convertView, parent);
		}		
		return view;
	}

	private void loadNextPage() 
	{
		if (!mLoadingNextPage.get() && mState.hasMoreItems()) 
		{
			// Set before execute so calls made before the task finishes start no second task.
			mLoadingNextPage.set(true);
			new LoadNextPageTask().execute();
		}
	}

	protected View getLoadingView() 
	{
		return LayoutInflater.from(mContext).inflate(R.layout.loading_indicator, null, false);
	}

	public void notifyDataSetChanged(boolean doNotifyWrappedAdapter) 
	{
		super.notifyDataSetChanged();
		
		if (doNotifyWrappedAdapter) {
			mWrappedAdapter.notifyDataSetChanged();
		}
	}
	
	public void notifyDataSetInvalidated(boolean doNotifyWrappedAdapter) 
	{
		super.notifyDataSetInvalidated();
		
		if (doNotifyWrappedAdapter) {
			mWrappedAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void notifyDataSetChanged() 
	{
		super.notifyDataSetChanged();
		mWrappedAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() 
	{
		super.notifyDataSetInvalidated();
		mWrappedAdapter.notifyDataSetInvalidated();
		// Only this parameterless invalidation restarts paging from page zero; the boolean
		// overload does not.
		reset();
	}

	@Override
	public boolean hasStableIds() 
	{
		return mWrappedAdapter.hasStableIds();
	}
	
	public void setPagesLoaded(int pagesLoaded)
	{
		// This index is passed to the loader next, and zero also makes the next result clear the
		// adapter first.
		mPagesLoaded = pagesLoaded;
	}
	
	private class LoadNextPageTask extends AsyncTaskExecutor.InviAsyncTask<List<T>> 
	{
		/**
		 * Captured when the task is created in loadNextPage.
		 */
		private final int mTaskGeneration = mGeneration;
		
		public LoadNextPageTask()
		{
			super();
		}
		
		@Override
		protected List<T> onExecute() 
		{			
			List<T> result = null;
			try
			{
				result = mAdapterLoader.loadNextPage(mPagesLoaded, mState);
			} catch (Exception e) {
				// An exception is logged and yields null, which onPostExecute treats as the end of
				// the data.
				Logger.e(TAG, e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(List<T> items)
		{
			if (mTaskGeneration != mGeneration)
			{
				return;
			}
			
			try
			{
				if (mPagesLoaded == 0)
				{
					// The first page after construction or reset replaces whatever the adapter
					// held.
					mAdapterLoader.clearAdapter(mWrappedAdapter);
				}
				mPagesLoaded++;
				
				if (items != null && items.size() > 0) 
				{
					mTotalLoadedItems += items.size();
					
					int itemCountBefore = mWrappedAdapter.getCount();
					mAdapterLoader.applyNextPage(mWrappedAdapter, items);
					int itemCountAfter = mWrappedAdapter.getCount();
					
					mListView.invalidateViews();
					notifyDataSetChanged();
					
					if (!mTopDownLoading) 
					{
						// For upward loading, selects position after minus before, e.g. 20 rows
						// before and 35 after selects row 15, then shifts by the loading view's
						// height.
						mListView.setSelection(itemCountAfter - itemCountBefore);
						if (mLoadingView != null && (itemCountAfter - itemCountBefore) > 0) {
							mListView.scrollBy(0, -mLoadingView.getHeight());
						}
					}
				} 
				else 
				{
					mAdapterLoader.onAdapterEmpty(mWrappedAdapter);
					// A null or empty page stops further loading until reset.
					mState.setHasMoreItems(false);
				}
			} 
			finally
			{
				// Cleared even when a loader callback throws, so later pages can still be
				// requested.
				mLoadingNextPage.set(false);
			}
		}
		
	}
	
	public static class PaginatedAdapterState
	{
		/**
		 * Also passed to the loader, which may clear it through the public setter; the getter is
		 * package-visible only.
		 */
		private boolean mHasMoreItems = true;
		
		PaginatedAdapterState() {}
		
		public void setHasMoreItems(boolean hasMoreItems)
		{
			mHasMoreItems = hasMoreItems;
		}
		
		boolean hasMoreItems()
		{
			return mHasMoreItems;
		}
	}
}
