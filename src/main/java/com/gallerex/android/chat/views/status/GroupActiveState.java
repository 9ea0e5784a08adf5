/*
 * An immutable holder of one member's display name, set once at construction.
 */
package com.gallerex.android.chat.views.status;

/**
 * A group member as listed in GroupPopupWindow's active or inactive list.
 */
public class GroupActiveState {

    private final String mName;

    public GroupActiveState(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
