/*
 * Gathers the intent action names and extra keys that components use to send and receive
 * broadcasts and commands. Most are formed by appending a suffix to the application package name,
 * keeping them specific to this app. The prefix is read once, when the class loads, through the
 * application singleton, so that singleton must already exist when any constant here is first
 * used. Nested classes group the names used for network state, database work and chat membership.
 */
package com.gallerex.android.model;

import com.gallerex.android.InviApplication;

public class IntentConsts {
	
	/**
	 * Evaluated during static initialization; if getInstance returned null at that point, the
	 * class would fail to load.
	 */
	private static final String packageName = InviApplication.getInstance().getPackageName();
	
	public static final String ACTION_THREAD_UPDATED = packageName + ".ACTION_THREAD_UPDATED";
	public static final String ACTION_PHOTOS_SYNCED = packageName + ".ACTION_PHOTOS_SYNCED";
	/**
	 * The value ends in ACTION_PHOTO_CHANGED rather than the field's own name, so senders and
	 * receivers should use this field instead of rebuilding the string.
	 */
	public static final String ACTION_USER_PHOTO_CHANGED = packageName + ".ACTION_PHOTO_CHANGED";
	
	public static final String EXTRA_THREAD = packageName + ".EXTRA_THREAD";
	public static final String EXTRA_THREAD_ID = packageName + ".EXTRA_THREAD_ID";
	public static final String EXTRA_MESSAGE_ID = packageName + ".EXTRA_MESSAGE_ID";
	public static final String EXTRA_GROUP_ID = packageName + ".EXTRA_GROUP_ID";
	public static final String EXTRA_URI = packageName + ".EXTRA_URI";
	public static final String EXTRA_USER = packageName + ".EXTRA_USER";
	public static final String EXTRA_SHARE_URI = packageName + ".EXTRA_SHARE_URI";
	public static final String EXTRA_SHARE_WEB_URI = packageName + ".EXTRA_SHARE_WEB_URI";
	public static final String EXTRA_USER_ID = packageName + ".EXTRA_USER_ID";
	public static final String EXTRA_PHONE_NUMBER = packageName + ".EXTRA_PHONE_NUMBER";
	public static final String EXTRA_FROM_REGISTRATION = packageName + ".EXTRA_FROM_REGISTRATION";
	public static final String ACTION_SYNC_USER = packageName + ".ACTION_SYNC_USER";
	public static final String ACTION_SYNC_ACCOUNT_PHOTOS = packageName + ".ACTION_SYNC_ACCOUNT_PHOTOS";
	public static final String ACCOUNT_PHOTOS_SYNCED = packageName + ".ACCOUNT_PHOTOS_SYNCED";
	public static final String ACTION_MEDIA_VIEWER_OPENED = packageName + ".ACTION_MEDIA_VIEWER_OPENED";
	public static final String ACTION_SYNC_NOUPLOAD = packageName + ".ACTION_SYNC_NOUPLOAD";
	public static final String ACTION_SYNC_CONTACTS = packageName + ".ACTION_SYNC_CONTACTS";
	public static final String ACTION_REFRESH_CONTACTS = packageName + ".ACTION_REFRESH_CONTACTS";
	public static final String ACTION_SHUTDOWN_CONTACTS_SYNC = packageName + ".ACTION_SHUTDOWN_CONTACTS_SYNC";
	public static final String ACTION_SYNC_SINGLE = packageName + ".ACTION_SYNC_SINGLE";
	
	public static final String EXTRA_WIPE = packageName + ".EXTRA_WIPE";

	public static final class NETWORK {
		/**
		 * Unlike the rest, these two hold only the suffix, with no package prefix.
		 */
		public final static String NETWORK_STATE = ".NETWORK_STATE";
		public static final String EXTRA_IS_NETWORK_CONNECTED = ".EXTRA_IS_NETWORK_CONNECTED";
	}
	
	public static final class DB {
		public static final String ACTION_DELETE_THREAD = packageName + ".ACTION_DELETE_THREAD";
		public static final String ACTION_UPDATE_GROUP_THREAD = packageName + ".ACTION_UPDATE_GROUP_THREAD";
		public static final String EXTRA_VALUES = packageName + ".EXTRA_VALUES";
	}
	
	public static final class Chat {
		public static final String ACTION_MEMBER_JOIN = packageName + ".ACTION_MEMBER_JOIN";
		/**
		 * Holds the same string as the top-level EXTRA_USER, and EXTRA_GROUP_ID below equals the
		 * top-level one, so either constant reads the same extra.
		 */
		public static final String EXTRA_USER = packageName + ".EXTRA_USER";
		public static final String EXTRA_GROUP_ID = packageName + ".EXTRA_GROUP_ID";
		public static final String ACTION_MEMBER_LEAVE = packageName + ".ACTION_MEMBER_LEAVE";
	}
}
