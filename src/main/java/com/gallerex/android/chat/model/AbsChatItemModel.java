/*
 * Base for chat rows: each supplies its message and a lookup key, while the id is zero unless a
 * subclass overrides it.
 */
package com.gallerex.android.chat.model;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;

public abstract class AbsChatItemModel implements ICatalogAdapterItemModel {
	
	public abstract MessageDescriptor getMessage();
	
	@Override
	public long getId() {	
		return 0;
	}
	
	public abstract String getLookupKey();
}
