/*
 * Integer ids for the add menu's entries, numbered from zero to five.
 */
package com.gallerex.android.chat.menu;

public class AddMenu {
	
	public static final int VIDEO	 = 0;
	public static final int PICTURE	 = 1;
	public static final int CAMERA	 = 2;
	public static final int CONTACT	 = 3;
	public static final int MUSIC	 = 4;
	public static final int REGISTER = 5;
}
