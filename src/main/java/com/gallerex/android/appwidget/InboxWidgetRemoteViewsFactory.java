package com.gallerex.android.appwidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gallerex.android.R;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.IntentUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the inbox widget: the latest threads, newest first, each with its title and last
 * message. A row's fill-in intent carries the extras of the chat intent for its thread, so a tap
 * opens that chat through the widget's pending intent template.
 */
public class InboxWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private static final int MAX_THREADS = 20;

	private final Context mContext;

	private List<ThreadDescriptor> mThreads = new ArrayList<ThreadDescriptor>();

	public InboxWidgetRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	@Override
	public void onCreate() {
	}

	/**
	 * Runs on a binder thread, so the database is read here.
	 */
	@Override
	public void onDataSetChanged() {
		mThreads = DatabaseHelper.getInstance().loadAllThreads(MAX_THREADS, 0, null);
	}

	@Override
	public void onDestroy() {
		mThreads.clear();
	}

	@Override
	public int getCount() {
		return mThreads.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		ThreadDescriptor thread = mThreads.get(position);
		// The same title fallbacks as the inbox row.
		String title = thread.getInboxTitle();
		if (StringUtils.isBlank(title)) {
			title = thread.getChatTitle();
		}
		if (StringUtils.isBlank(title) && thread.isGroup()) {
			title = thread.getGroupMembersAsString();
		}
		RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.inbox_widget_item);
		row.setTextViewText(R.id.name, title);
		row.setTextViewText(R.id.snippet, thread.getLastMessageSnippet());
		Intent chatIntent = IntentUtils.getChatActivityIntent(mContext, thread, thread.getCurrentMessageChannel());
		row.setOnClickFillInIntent(R.id.thread, new Intent().putExtras(chatIntent));
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return mThreads.get(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
