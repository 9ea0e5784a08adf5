/*
 * Holds a fixed catalog item id; the no-argument constructor leaves it 0.
 */
package com.gallerex.android.view.widgets.catalog;

public class AbsCatalogItemModel implements ICatalogAdapterItemModel {

	private long mItemId = 0;
	
	public AbsCatalogItemModel() {
		
	}
	
	public AbsCatalogItemModel(long itemId) {
		mItemId = itemId;
	}
	
	@Override
	public long
	getId() {
		return mItemId;
	}
}
