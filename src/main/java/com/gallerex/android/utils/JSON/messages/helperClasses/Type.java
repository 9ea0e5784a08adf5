/*
 * Request kinds a GroupServerRequestProto carries in its type field.
 */
package com.gallerex.android.utils.JSON.messages.helperClasses;

public enum Type {
    NEW_USER_REGISTERED,
    JOIN_GROUP_REQUEST,
    JOIN_GROUP,
    CREATE_GROUP
}
