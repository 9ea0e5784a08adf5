/*
 * Wraps an over-scrolling list in a frame and adds a load-more footer, an optional empty view with
 * a progress indicator and an optional top shadow read from XML attributes. Callers hand in a
 * catalog adapter, plain or wrapped in a paginated adapter, and the catalog registers itself as
 * that adapter's state listener. Each state callback then drives the footer button and the
 * progress view. Click and long-press listeners turn rows into typed item models. Most other
 * methods pass straight through to the inner list, which getList exposes.
 */
package com.gallerex.android.view.widgets.catalog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.adapter.IPaginatedAdapterLoader;
import com.gallerex.android.utils.adapter.PaginatedAdapter;
import com.gallerex.android.view.widgets.SwipeContactsListView.SwipeContactsListViewListener;
import com.gallerex.android.view.widgets.stretchy.IOverscrollable;
import com.gallerex.android.view.widgets.stretchy.OnListOverScrollListener;
import com.gallerex.android.view.widgets.stretchy.OverScrollListView;

public class ListCatalog extends FrameLayout implements CatalogAdapter.ICatalogAdapterStateListener, IOverscrollable {

	private static final String TAG = "ListCatalog";

	/**
	 * Protected, so subclasses reach the inner list directly; it is created in the constructor and
	 * never replaced.
	 */
	protected OverScrollListView mList;
	private ProgressBar mLoadMoreButtonProgressBar;
	private TextView mLoadMoreButtonText;
	private RelativeLayout mLoadMoreButton;
	/**
	 * Stays 0 until setEmptyView inflates a layout, and stops the same layout from being inflated
	 * twice.
	 */
	private int mEmptyViewResId;
	
	/**
	 * Non-null only after setPaginatedAdapter; every adapter change clears it through
	 * initNewAdapter.
	 */
	private PaginatedAdapter<?> mCurrentPaginatedAdapter = null;
	/**
	 * The adapter whose state events this catalog receives; under pagination this is the inner
	 * adapter, not the one the list holds.
	 */
	private CatalogAdapter<?> mCurrentAdapter;
	private FrameLayout mLoadMoreFooter;
	private LinearLayout mEmptyViewContainer;
	private FrameLayout mEmptyViewFrame;
	/**
	 * Stays null until an empty view is set, which is why the state callback checks it.
	 */
	private View mProgressView;

	public ListCatalog(Context context) {
		this(context, null);
	}
	
	public ListCatalog(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The same attributes go to the inner list, so list attributes written in XML apply to it
		// as well.
		mList = new OverScrollListView(context, attrs);
		mList.setId(1);
		mList.setDrawingCacheEnabled(true);
		addView(mList);
		
		//Add load more view last in the list
		mLoadMoreFooter = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.footer_view, null);
		// The footer goes in before any adapter is set, since older platform list views accept
		// footers only before setAdapter; it is never removed, and only its button is shown or
		// hidden.
		mList.addFooterView(mLoadMoreFooter);
		mLoadMoreButton = (RelativeLayout) mLoadMoreFooter.findViewById(R.id.load_more_button);
		mLoadMoreButtonText = (TextView) mLoadMoreFooter.findViewById(R.id.load_more_text);
		mLoadMoreButtonProgressBar = (ProgressBar) mLoadMoreFooter.findViewById(R.id.load_more_progress);
		
		//Set transparent background
		mList.setBackgroundDrawable(null);
		mList.setCacheColorHint(0);
		
		//Apply attrs
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ListCatalog);
		Drawable upperShadowDrawable = typedArray.getDrawable(1); 
		
		// A missing shadow attribute gives null and a missing empty view gives 0, so neither is
		// added.
		int emptyViewResId = typedArray.getResourceId(2, 0); 
		if (emptyViewResId > 0) {
			setEmptyView(emptyViewResId);
		}
		
		//Draw shadow
		if (upperShadowDrawable != null) {
			ImageView upperShadow = new ImageView(context);
			upperShadow.setImageDrawable(upperShadowDrawable);
			// Added after the list and after any empty view container, so it draws over their top
			// edge.
			addView(upperShadow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		// A missing divider attribute gives null, which leaves the list without a divider.
		mList.setDivider(typedArray.getDrawable(0));
		
		// Recycle only after the last read; the array must not be used afterwards.
		typedArray.recycle();
	}
	
	public void registerForContextMenu(FragmentActivity activity) {
		activity.registerForContextMenu(mList);
	}

	public void registerForContextMenu(Fragment fragment) {
		fragment.registerForContextMenu(mList);
	}
	
	public void setLayoutAnimation(int layoutAmiationResourceId) {
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), layoutAmiationResourceId);
		mList.setLayoutAnimation(controller);;
	}

	public int getPositionForView(View view){
		return mList.getPositionForView(view);
	}
	
	public ListView getList() {
		return mList;
	}

	public void setFooter(View v){
		mList.addFooterView(v);
	}
	
	public void setSwipeListViewListener(SwipeContactsListViewListener swipeListViewListener){
		mList.setSwipeContactsListViewListener(swipeListViewListener);
	}
	
	public void setAnimateSwipeLeft(boolean animateSwipeLeft){
		mList.setAnimateSwipeLeft(animateSwipeLeft);
	}
	
	public void setOffsetLeft(float dp){
		mList.setOffsetLeft(dp);
	}
	
	public void setOffsetRight(float dp){
		mList.setOffsetRight(dp);
	}

	@Override
	public void setOverScrollListener(OnListOverScrollListener overScrollListener) {
		mList.setOverScrollListener(overScrollListener);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		mList.setOnScrollListener(onScrollListener);
	}
	
	/**
	 * Passing null removes click handling. Otherwise the row's item is cast to T unchecked, and
	 * any exception from the cast or the callback is logged rather than thrown.
	 */
	public <T extends ICatalogAdapterItemModel> void setOnItemSelectedListener(OnCatalogItemSelectedListener<T> listener) {
		if (listener == null) {
			mList.setOnItemClickListener(null);
		}
		else {
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//Header and footer rows have negative ids
					if (id >= 0) {
						try {
							T clickedModel = (T) parent.getItemAtPosition(position);
							listener.onCatalogItemSelected(clickedModel.getId(), position, view, clickedModel);
						}
						catch (Exception ex) {
							Logger.e(TAG, ex);
						}
					}
				}
			});
		}
	}
	
	/**
	 * A row whose item is null returns false, leaving the press unconsumed so a registered context
	 * menu can still open. Any other row goes to the listener and the press is consumed.
	 */
	public <T extends ICatalogAdapterItemModel> void setLongPressListener(final OnCatalogItemLongPressListener<T> listener) {
		if (listener == null) {
			mList.setOnItemLongClickListener(null);
		}
		else {
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					T clickedModel = (T) parent.getItemAtPosition(position);
					if (clickedModel == null) {
						return false;
					}
					listener.onCatalogItemLongPress(clickedModel.getId(), clickedModel, position);
					return true;
				}
			});
		}
	}
	
	public void setAutoScrollEnabled(boolean enabled) {
		// Always-scroll transcript mode keeps the list scrolled to its bottom as data changes.
		mList.setTranscriptMode(enabled ? ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : ListView.TRANSCRIPT_MODE_DISABLED);
	}
	
	public void setStackFromBottom(boolean stackFromBottom) {
		mList.setStackFromBottom(stackFromBottom);
	}
	
	public void search(String query, final int startIndex, final int maxResults) {
		// Does nothing until an adapter has been set.
		if (mCurrentAdapter != null) {
			mCurrentAdapter.search(query, startIndex, maxResults);
		}
	}
	
	public void setAdapter(CatalogAdapter<?> adapter) {
		//Set and init the new adapter
		initNewAdapter(adapter);
		mList.setAdapter(adapter);
	}
	
	/**
	 * Wraps the adapter in a paginated adapter bound to the list and sets the wrapper on the list,
	 * while state events still come from the inner adapter. hasFirstPage marks one page as loaded
	 * before the wrapper is attached.
	 */
	public <T extends ICatalogAdapterItemModel>void setPaginatedAdapter(CatalogAdapter<? super T> adapter, IPaginatedAdapterLoader<T> adapterLoader, boolean topDownPagination, boolean hasFirstPage) {
		//Set and init the new adapter
		initNewAdapter(adapter);
		mCurrentPaginatedAdapter = new PaginatedAdapter<T>(mList, adapter, adapterLoader, topDownPagination);
		if(hasFirstPage)
			mCurrentPaginatedAdapter.setPagesLoaded(1);
		mList.setAdapter(mCurrentPaginatedAdapter);
	}
	
	public void resetPaginatedAdapter() {
		// Does nothing after a plain setAdapter, because initNewAdapter clears the paginated
		// wrapper.
		if (mCurrentPaginatedAdapter != null) {
			mCurrentPaginatedAdapter.reset();
		}
	}
	
	/**
	 * Detaches this catalog from the previous adapter so that adapter's later state events cannot
	 * move the footer, then attaches to the new one. The adapter must be non-null.
	 */
	private void initNewAdapter(CatalogAdapter<?> adapter) {
		mCurrentPaginatedAdapter = null;
		if (mCurrentAdapter != null) {
			mCurrentAdapter.setStateChangeListener(null);
		}
			
		//Set and init the new adapter
		mCurrentAdapter = adapter;
		mCurrentAdapter.setStateChangeListener(this);
	}
	
	public void setClippingEnabled(boolean enabled) {
		mList.setClipChildren(enabled);
		mList.setClipToPadding(enabled);
	}
	
	public void setSelectedPosition(int position) {
		mList.setSelection(position);
	}

	public CatalogAdapter<?> getAdapter() {
		return mCurrentAdapter;
	}
	
	public void setEmptyView(int emptyViewResId) {
		// Setting the same id again does nothing, and so does an id of 0 while no empty view
		// exists, since the field starts at 0.
		if (emptyViewResId != mEmptyViewResId) {
			// The container is built once and kept, and later calls only swap the layout inside
			// its frame. It starts hidden because the list shows its empty view only while the
			// adapter is empty.
			if (mEmptyViewContainer == null) {
				mEmptyViewContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.list_catalog_empty_view_container, null);
				mEmptyViewContainer.setVisibility(View.GONE);
				mEmptyViewFrame = (FrameLayout)mEmptyViewContainer.findViewById(R.id.empty_view);
				mProgressView = mEmptyViewContainer.findViewById(R.id.progress_view);
				addView(mEmptyViewContainer);
			}
			
			mEmptyViewFrame.removeAllViews();
			View inflatedEmptyView = LayoutInflater.from(getContext()).inflate(emptyViewResId, null);
			inflatedEmptyView.setDrawingCacheEnabled(true);
			mEmptyViewResId = emptyViewResId;
			mEmptyViewFrame.addView(inflatedEmptyView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Hands the whole container, progress view included, to the list as its empty view.
			mList.setEmptyView(mEmptyViewContainer);
		}
	}

	private void setLoadMoreButtonVisible(boolean visible) {
		mLoadMoreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setLoadMoreButtonLoadingState(boolean isLoading) {
		if (isLoading) {
			mLoadMoreButtonProgressBar.setVisibility(View.VISIBLE);
			mLoadMoreButtonText.setText(R.string.loading);
			mLoadMoreButton.setEnabled(false);
		}
		else {
			// INVISIBLE keeps the bar's layout space, unlike GONE.
			mLoadMoreButtonProgressBar.setVisibility(View.INVISIBLE);
			mLoadMoreButtonText.setText(R.string.load_more);
			mLoadMoreButton.setEnabled(true);
		}
	}
	
	@Override
	public void onAdapterStateChanged(int catalogAdapterState) {
		// Loading shows the loading state. Done and a changed data set both restore the button and
		// show it only while the adapter reports more items; only done also hides the progress view.
		// Other values are ignored.
		switch (catalogAdapterState) {
		case CatalogAdapter.CatalogAdapterState.LOADING_DATA:
			setLoadMoreButtonLoadingState(true);
			// Only a catalog with an empty view has a progress view.
			if (mProgressView != null)
				mProgressView.setVisibility(View.VISIBLE);
			break;
		case CatalogAdapter.CatalogAdapterState.DONE_LOADING:
			setLoadMoreButtonLoadingState(false);
			// mCurrentAdapter is set here, since only the adapter registered in initNewAdapter
			// keeps this catalog as its listener.
			setLoadMoreButtonVisible(mCurrentAdapter.hasMoreItems());
			if (mProgressView != null)
				mProgressView.setVisibility(View.INVISIBLE);
			break;
		case CatalogAdapter.CatalogAdapterState.DATASET_CHANGED:
			setLoadMoreButtonLoadingState(false);
			setLoadMoreButtonVisible(mCurrentAdapter.hasMoreItems());
			break;
		}
	}

	public void smoothScrollTo(int position) {
		mList.smoothScrollToPosition(position);
	}

	public void scrollTo(int position) {
		// Jumps without animation, the same as setSelectedPosition.
		mList.setSelection(position);
	}
	
	public View getViewAt(int viewIndex) {
		// Turns an adapter position into a child index: with position 10 first on screen, position
		// 12 maps to child 2. Positions off screen give null.
		return mList.getChildAt(viewIndex - mList.getFirstVisiblePosition());
	}
	
	public int getFirstVisibleChildIndex() {
		// Returns an adapter position that counts header rows, not a child index.
		return mList.getFirstVisiblePosition();
	}
	
	public int getLastVisibleChildIndex() {
		return mList.getLastVisiblePosition();
	}

	public void onResize(int deltaY) {
		mList.onResize(deltaY);
	}

	public void setHeight(int height) {
		mList.setHeaderHeight(height);
	}
	
	public void setHeader() {
		mList.setHeader();
	}
	
	public void openAnimate(int position) {
		mList.openAnimate(position);
	}
}
