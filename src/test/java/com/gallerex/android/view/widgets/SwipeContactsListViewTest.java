package com.gallerex.android.view.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.R;
import com.gallerex.android.view.widgets.SwipeContactsListView.SwipeContactsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A row swiped past half its width stays open on its actions; a touch on another row closes it. */
@RunWith(InviTestRunner.class)
public class SwipeContactsListViewTest {

	@Test
	public void swipeOpensARowAndATouchElsewhereClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeContactsListView list = new SwipeContactsListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] {"a", "b", "c"}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FrameLayout row = new FrameLayout(getContext());
				View front = new View(getContext());
				front.setId(R.id.thread);
				row.addView(front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				return row;
			}
		});
		activity.setContentView(list, new ViewGroup.LayoutParams(600, 600));
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 600);

		drag(list, 50, 50, 400);
		Host.advance(500);
		assertTrue(list.isItemOpenAtPosition(0));
		assertEquals(600f, list.getChildAt(0).findViewById(R.id.thread).getTranslationX(), 0.5f);

		drag(list, 50, 150, 50);
		Host.advance(500);
		assertFalse(list.isItemOpenAtPosition(0));

		// a short swipe springs back
		drag(list, 50, 250, 200);
		Host.advance(500);
		assertFalse(list.isItemOpenAtPosition(2));
	}

	private static void drag(View view, float x, float y, float toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, toX, y, 0));
	}
}
