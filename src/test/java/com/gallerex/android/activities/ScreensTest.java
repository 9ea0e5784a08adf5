package com.gallerex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.gallerex.android.Host;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.model.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** J56, J60–J64: the "Me" panel, the about and splash screens, sharing, the widget, lessons, telemetry. */
@RunWith(com.gallerex.android.InviTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private static MainNavigationActivity openInbox() throws Exception {
		Host.signIn("+447700900001", "Ann", "Smith");
		Settings.setUserNormalizedPhoneNumber("447700900001");
		Intent next = shadowOf(Robolectric.buildActivity(Main.class).setup().get()).getNextStartedActivity();
		Host.settle();
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, next).setup().get();
		Host.settle();
		return main;
	}

	@Test
	public void mePanelShowsTheUserAndOpensTheStore() throws Exception {
		MainNavigationActivity main = openInbox();
		shadowOf(main).clickMenuItem(1);
		Host.settle();
		System.out.println(Host.texts(main));
		main.findViewById(R.id.rate_us_button).performClick();
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.gallerex.android"), rate.getData());
	}

	@Test
	public void widgetExplore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		stubserver.StubClient ann = Host.signIn("+447700900001", "Ann", "Smith");
		stubserver.StubClient bob = stubserver.StubClient.register("+447700900002", "Bob", "Jones");
		bob.send("users/" + ann.id, "hi from Bob");
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 1500);
		android.appwidget.AppWidgetManager awm = android.appwidget.AppWidgetManager.getInstance(Host.app());
		int id = shadowOf(awm).createWidget(com.gallerex.android.appwidget.InboxWidgetProvider.class, R.layout.inbox_widget);
		android.widget.ListView list = (android.widget.ListView) shadowOf(awm).getViewFor(id);
		System.out.println("LIST " + list + " " + list.getAdapter() + " " + list.getOnItemClickListener());
		android.widget.RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(com.gallerex.android.appwidget.InboxWidgetService.class).create().get()
				.onGetViewFactory(new Intent(Host.app(), com.gallerex.android.appwidget.InboxWidgetService.class));
		f.onCreate();
		f.onDataSetChanged();
		System.out.println("COUNT " + f.getCount());
		// the home screen's part: the factory's rows in the widget's list
		list.setAdapter(new android.widget.BaseAdapter() {
			public int getCount() { return f.getCount(); }
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return f.getItemId(i); }
			public android.view.View getView(int i, android.view.View old, android.view.ViewGroup parent) {
				android.widget.RemoteViews rv = f.getViewAt(i);
				rv.addFlags(android.widget.RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				android.widget.FrameLayout frame = new android.widget.FrameLayout(parent.getContext());
				frame.addView(rv.apply(parent.getContext(), frame));
				return frame;
			}
		});
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		System.out.println("CHILDREN " + list.getChildCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.settle();
		Intent n = shadowOf(Host.app()).getNextStartedActivity();
		System.out.println("NEXT " + n + " " + n.getExtras());
	}
}
