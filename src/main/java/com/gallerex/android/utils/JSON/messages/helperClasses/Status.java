/*
 * Values for a PresenceMessage status; hasStatus reports null as unset.
 */
package com.gallerex.android.utils.JSON.messages.helperClasses;

public enum Status {
	NOT_IN_CHAT,
    ONLINE,
    NOT_TYPING,
    TYPING,
    IN_CHAT
}
