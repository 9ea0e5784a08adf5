/*
 * Callbacks PaginatedAdapter uses to fetch pages by index, append or clear them in the wrapped
 * adapter, report emptiness and reset.
 */
package com.gallerex.android.utils.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public interface IPaginatedAdapterLoader<T> {
	void onAdapterEmpty(BaseAdapter wrappedAdapter);
	List<T> loadNextPage(int currentPageIndex, PaginatedAdapter.PaginatedAdapterState state);
	void applyNextPage(BaseAdapter wrappedAdapter, List<T> items);
	void clearAdapter(BaseAdapter wrappedAdapter);
	void reset();
}
