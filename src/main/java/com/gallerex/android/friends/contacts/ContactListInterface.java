/*
 * Callback for row actions: deleting a thread, which also passes the clicked row view, and opening
 * a group's settings.
 */
package com.gallerex.android.friends.contacts;

import android.view.View;

import com.gallerex.android.model.descriptors.ThreadDescriptor;

public interface ContactListInterface {

	public void onDeleteThreadClicked(ThreadDescriptor thread, View contactListGroup);
	public void onGroupSettingsClicked(ThreadDescriptor thread);

}
