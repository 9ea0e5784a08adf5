package com.gallerex.android.view.widgets.catalog;

/**
 * An interface that signifies an object is a catalog item that CatalogAdapters
 * can interact with.
 */
public interface ICatalogAdapterItemModel {

	/**
	 * Id of the catalog item. AbsCatalogItemModel returns 0 unless an id was given.
	 */
	long
	getId();
}
