/*
 * Callback for a long press on a catalog row, with the item's id, model and position.
 */
package com.gallerex.android.view.widgets.catalog;

public interface OnCatalogItemLongPressListener<TModel extends ICatalogAdapterItemModel>
{
	public void onCatalogItemLongPress(long itemId, TModel listItem, int listItemPosition);
}
