/*
 * Hands the widget list a new InboxWidgetRemoteViewsFactory built from the application context and
 * request intent.
 */
package com.gallerex.android.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class InboxWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new InboxWidgetRemoteViewsFactory(getApplicationContext(), intent);
	}
}
