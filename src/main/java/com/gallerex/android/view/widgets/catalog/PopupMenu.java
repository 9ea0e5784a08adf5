/*
 * Shows a catalog adapter in a list popup anchored to a view and closes the popup when a row is
 * picked. Each click first runs onCatalogItemSelected, which dismisses the popup by default and
 * can be overridden. It then passes the clicked item's id and model to the optional selection
 * listener.
 */
package com.gallerex.android.view.widgets.catalog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.gallerex.android.view.widgets.IcsListPopupWindow;

public class PopupMenu {
	
	private IcsListPopupWindow mListPopup;
	private OnCatalogItemSelectedListener mItemSelectedLitener = null;
	
	public PopupMenu(Context context, View anchorView, CatalogAdapter<?> adapter, OnCatalogItemSelectedListener selectListener) {
		mItemSelectedLitener = selectListener;
		
		mListPopup = new IcsListPopupWindow(context, null, 0);
		mListPopup.setAnchorView(anchorView);
		mListPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onCatalogItemSelected(position);
				if (mItemSelectedLitener != null) {
					ICatalogAdapterItemModel clickedItemModel = (ICatalogAdapterItemModel) parent.getItemAtPosition(position);
					mItemSelectedLitener.onCatalogItemSelected(clickedItemModel.getId(), position, view, clickedItemModel);
				}
			}
		});
		setAdapter(adapter);
	}
	
	public void setHeight(int height) {
		mListPopup.setHeight(height);
	}
	
	/**
	 * Override to change what a pick does; the default closes the popup before the listener runs.
	 */
	protected void onCatalogItemSelected(int position) {
		dismiss();
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mListPopup.setOnDismissListener(listener);
	}
	
	public void setAdapter(CatalogAdapter<?> adapter) {
		mListPopup.setAdapter(adapter);
		// A null adapter keeps whatever empty view was set before.
		if (adapter != null) {
			mListPopup.setEmptyView(adapter.getEmptyViewResId());
		}
	}
	
	public void setBackground(Drawable background) {
		mListPopup.setBackgroundDrawable(background);
	}
	
	public void show() {
		mListPopup.show();
	}
	
	public boolean isShowing() {
		return mListPopup.isShowing();
	}
	
	public void dismiss() {
		mListPopup.dismiss();
	}
}
