package com.gallerex.android.view.widgets.catalog;

/**
 * An interface to be implemented by views displaying catalog adapter items.
 * 
 * @param <T> The catalog adapter item model type.
 */
public interface ICatalogAdapterItemView<T extends ICatalogAdapterItemModel> {

	/**
	 * Sets the data model for the item view so that the view can display the correct data.
	 * 
	 * @param item The data model.
	 * @param position The position in the list of the data model.
	 */
	void
	set(T item, int position);


	/**
	 * Every item view must implement this method; CatalogAdapter itself only ever calls set().
	 */
	void transformToGroupMessage();
}
