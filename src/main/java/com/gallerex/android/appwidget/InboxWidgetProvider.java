package com.gallerex.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.gallerex.android.utils.Logger;

/**
 * Inbox widget provider; the update callback only logs.
 */
public class InboxWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "inbox_appwidget_info";

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		// No RemoteViews are pushed here, so an update changes nothing on screen.
		Logger.d(TAG, "onUpdate");
	}
}
