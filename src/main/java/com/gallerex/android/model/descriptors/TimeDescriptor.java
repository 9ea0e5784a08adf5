/*
 * Represents a time-stamp row in a chat list, built from a message descriptor and a millisecond
 * time, and produces a locale-formatted label whose detail depends on how recent the time is. The
 * label is computed on the first getFormattedString call and cached, so later calls return the
 * same text even if the day changes.
 */
package com.gallerex.android.model.descriptors;

import android.text.format.DateUtils;
import android.text.format.Time;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.model.channels.MessageChannel;

public class TimeDescriptor extends AbsChatItemModel {
	
	private String mFormattedString = null;
	private MessageDescriptor mMessage = null; 
	private MessageChannel mMessageChannel = null;
	private long mTime;
	private boolean mMessageChannelVisible = false;
	
	/**
	 * Instantiates a new descriptor that models a time-stamp in the MessageAdapter
	 * @param message
	 * @param time
	 * @param messageChannelVisible
	 */
	public TimeDescriptor(MessageDescriptor message, long time,
			boolean messageChannelVisible) {
		// The message must be non-null because its channel is read on the next line; a null
		// channel is allowed, and getMessageChannelType handles it.
		mMessage = message;
		mMessageChannel = message.getMessageChannel();
		mTime = time;
		mMessageChannelVisible = messageChannelVisible;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public String getLookupKey() {
		return null;
	}

	@Override
	public MessageDescriptor getMessage() {
		return mMessage;
	}
	
	public long getTime() {
		return mTime;
	}
	
	public String getFormattedString() {
		// Example: if mTime falls on the current calendar day, the label shows the time only. If
		// it is in the same year and week number but on another day, the weekday is added.
		// Anything else shows an abbreviated date plus the time.
		if (mFormattedString == null) {
			Time t = new Time();
			t.set(mTime);
	    	
	    	int messageYear  	  = t.year;
	    	int messageMonth 	  = t.month;
	    	int messageMonthDay   = t.monthDay;
	    	int messageWeek 	  = t.getWeekNumber();
	    	
	    	// The same Time object is reused for the current clock, which is why the message's
	    	// year, month, day and week are copied out first.
	    	t.set(System.currentTimeMillis());
	    	
	    	boolean isToday = (messageYear == t.year && messageMonth == t.month && messageMonthDay == t.monthDay) ? true : false;
	    	boolean isThisWeek = false;
	    	
	    	if (!isToday) {
	    		isThisWeek = (messageYear == t.year  && messageWeek == t.getWeekNumber()) ? true : false;
	    	}
	    	
			int flags = 0;
			
			if (isToday) {
				flags = (DateUtils.FORMAT_SHOW_TIME);
			} else {
				if (isThisWeek) {
					flags = (DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
				} else {
					flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
				} 
			}
			
			mFormattedString = DateUtils.formatDateTime(InviApplication.getInstance(), mTime, flags);
		}
		
		return mFormattedString;
	}
	
	public boolean isMessageChannelVisible() {
		return mMessageChannelVisible;
	}
	
	public int getMessageChannelType() {
		return mMessageChannel != null ? mMessageChannel.getType() : 0;
	}
}
