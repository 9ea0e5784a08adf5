/*
 * Describes how chat items map to adapter row types and views: how many types exist, which type an
 * item has, and how to create the view for an item.
 */
package com.gallerex.android.chat.views;

import android.content.Context;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

public interface IChatAdapterViewFactory<T extends ICatalogAdapterItemModel> {
	int getItemTypeCount();
	int getItemType(AbsChatItemModel item);
	ICatalogAdapterItemView<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel item);
}
