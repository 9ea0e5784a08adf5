package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.view.widgets.SearchView;
import com.gallerex.android.view.widgets.labeledlist.LabeledListView;

public class SearchBar extends LinearLayout implements SearchView.OnSearchListener, HeaderKeeper{

	private SearchView mSearchView;
	/**
	 * One bar per screen. It is built again when getInstance is passed another Context.
	 */
	private static SearchBar instance;
	public int mHeaderIndex = 0;
	
	private LabeledListView mContactList;
	private ContactsAdapter mContactsAdapter;
	
	SearchBar(final Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
	    View v = inflater.inflate(R.layout.list_view_searchbar, this, true);
	    mSearchView = (SearchView)v.findViewById(R.id.search_view);
	    mSearchView.setListener(this);
	    mSearchView.setHint(R.string.choose_contact_search_hint);
	    setBackgroundColor(AppModel.backgroundColor);
	}
	
	/**
	 * Later calls with the same context return the bar built with it.
	 */
	public static SearchBar getInstance(final Context context){
		if(instance == null || instance.getContext() != context){
			instance = new SearchBar(context);
		}
		return instance;
	}
	
	public void cleanSearchView(){
		mSearchView.cleanSearchView();
	}
	
	/**
	 * Only the first list passed in is bound, along with its adapter. Later calls only move focus
	 * back to the search field.
	 */
	public void setViewData(LabeledListView view) {
		if (mContactList == null) {
			mContactList = view;
			mContactsAdapter = (ContactsAdapter)view.getAdapter();
		}
		
		mSearchView.changeFocus(true);
	}
	
	public void removeSearchViewFocus(){
		mSearchView.changeFocus(false);
	}
	
	public void hideKeyboard() {
		mSearchView.hideKeyboard();
	}
	
	@Override
	public void search(String query) {
		// Queries that arrive before setViewData has bound a list are dropped.
		if (mContactList != null) {
			// Turn off FastScrolling when in search mode
			mContactList.setFastScrollingEnabled(
					((query == null || query.length() == 0) ? true : false));
			
			if(query != null) {
				// Send search text to the adapter
				mContactsAdapter.search(query);
			}
		}
	}

	/**
	 * Needs setViewData to have run first, because the adapter is bound there.
	 */
	@Override
	public void scroll() {
		// Forward scroll events to the adapter
		mContactsAdapter.scroll();
	}
	
	public int getmHeaderIndex(){
		return mHeaderIndex;
	}
	
    public void setmHeaderIndex(int headerIndex){
    	mHeaderIndex = headerIndex;
    }

}
