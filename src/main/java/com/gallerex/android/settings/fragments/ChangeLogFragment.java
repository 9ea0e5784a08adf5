/*
 * Shows the bundled change-log HTML page in a WebView and lets the user swipe the panel away. The
 * view is inflated and the WebView looked up in onCreateView. The page loads in onViewCreated,
 * which also hooks the tagged SwipeableFrameLayout to this fragment so that closing it removes the
 * fragment.
 */
package com.gallerex.android.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gallerex.android.R;
import com.gallerex.android.view.SwipeableFrameLayout;

public class ChangeLogFragment extends Fragment {

	private WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.change_log_view, container, false);
		mWebView = (WebView) rootView.findViewById(R.id.change_log_web_view);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mWebView.loadUrl("file:///android_asset/html/change_log.html");
		((SwipeableFrameLayout) view.findViewWithTag(R.id.TAG_SWIPEABLE_FRAMELAYOUT))
			.init(new SwipeableFrameLayout.SwipeableListener() {

				@Override
				public ViewGroup getViewToSwipe() {
					// The swipe moves the fragment view's parent container, not the fragment's own
					// root view.
					return (ViewGroup) view.getParent();
				}

				@Override
				public void onViewClosed() {
					// Once the swipe closes the view, the fragment removes itself so it does not
					// stay attached with no visible content.
					getFragmentManager().beginTransaction().remove(ChangeLogFragment.this).commit();
				}
			});
	}
}
