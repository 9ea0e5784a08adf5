/*
 * One list entry, holding a type code, the wrapped item and the index of its header.
 */
package com.gallerex.android.friends.contacts;

public class ListItem {
	public int mType = -1;
	public Object mItem = null;

	public int mHeaderIndex = -1;

	public ListItem(int type, Object item, int headerIndex) {
		mType = type;
		mItem = item;
		mHeaderIndex = headerIndex;
	}

	/**
	 * Equality and the hash use only mItem, so the type and header index are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ListItem) {
			result = mItem.equals(((ListItem) o).mItem);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		return mItem != null ? mItem.hashCode() : 0;
	}
}
