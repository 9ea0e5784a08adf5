/*
 * Declares a getter and setter for an integer header index, which HeaderSize and Label implement.
 */
package com.gallerex.android.friends.contacts;

public interface HeaderKeeper { 
    public int getmHeaderIndex();
    public void setmHeaderIndex(int header);
}
