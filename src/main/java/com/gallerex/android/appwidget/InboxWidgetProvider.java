/*
 * Refreshes every given inbox widget with one shared layout whose list is filled by
 * InboxWidgetService, and sets the click template that opens the main screen.
 */
package com.gallerex.android.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.utils.Logger;

/**
 * Inbox widget provider: binds the widget's list to InboxWidgetService, whose rows fill in the
 * chat to open into the template intent.
 */
public class InboxWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "inbox_appwidget_info";

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Logger.d(TAG, "onUpdate");
		// One RemoteViews is built and applied to all ids, so every instance looks the same.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.inbox_widget);
		views.setRemoteAdapter(R.id.widget_list, new Intent(context, InboxWidgetService.class));
		// FLAG_MUTABLE lets the fill-in intents from each row be merged into this template;
		// FLAG_UPDATE_CURRENT keeps a single reused PendingIntent.
		views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0,
				new Intent(context, MainNavigationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
