/*
 * Callbacks a host implements so fragments can ask it to show the new-chat or group screen, or to
 * create a group chat from members, a title and a cover URI.
 */
package com.gallerex.android.settings.fragments;

import android.net.Uri;

import com.gallerex.android.model.descriptors.UserDescriptor;

import java.util.ArrayList;

public interface ReplaceFragmentListener {

    public void setNewChatFragment();
    public void setGroupFragment();

    public void createNewGroupChat(ArrayList<UserDescriptor> members, String title, Uri coverUri);
	
}
