/*
 * Callback for a picked catalog row, with the item's id, position, row view and model.
 */
package com.gallerex.android.view.widgets.catalog;

import android.view.View;

public interface OnCatalogItemSelectedListener<TModel extends ICatalogAdapterItemModel> {

	public void onCatalogItemSelected(long id, int position, View view, TModel model);
}
