/*
 * Supplies the menu page at index 0 of the media pager: it creates one MenuFragment on first
 * request and reuses it, and the fragment builds a 4-column grid of buttons in code. Clicks are
 * not handled here but are forwarded to the host activity's chat MediaController, which receives
 * the clicked button and therefore its id. The page lifecycle hooks do nothing.
 */
package com.gallerex.android.chat.views.addmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.MediaViewFactory;

/**
 * First page of the media menu: one button per media app. MediaController.onClick turns a button
 * id into that app's page; the audio button opens the system's audio picker instead.
 */
public class MediaGeneratorMenu extends AppMediaView {

	private MenuFragment mMenuFragment;

	@Override
	public int getAppPosition() {
		return 0;
	}

	@Override
	public int getType() {
		return MediaViewFactory.MediaViewType.TYPE_MENU;
	}

	@Override
	public Fragment getFragment() {
		// Lazy creation: the same fragment is returned on every call.
		if (mMenuFragment == null) {
			mMenuFragment = new MenuFragment();
		}
		return mMenuFragment;
	}

	/**
	 * Nothing on this page can be dragged into a chat.
	 */
	@Override
	public View getShadowView() {
		return null;
	}

	@Override
	public void onShow(MediaController mediaController) {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void setFullScreen(boolean fullScreen) {
	}

	@Override
	public boolean isHandlingScreenOrientation() {
		return true;
	}

	@Override
	public boolean canShowEducation() {
		return false;
	}

	@Override
	public boolean canVerticalScroll() {
		return false;
	}

	@Override
	public String getAnalyticsEventByType() {
		return "media_viewer_launch_menu";
	}

	public static class MenuFragment extends Fragment implements View.OnClickListener {

		/**
		 * Parallel to BUTTON_LABELS and BUTTON_ICONS: index i in each array describes the same
		 * button, so all three must keep the same length and order.
		 */
		private static final int[] BUTTON_IDS = { R.id.media_camera_button, R.id.media_gallery_button,
				R.id.media_audio_button, R.id.media_web_button, R.id.media_youtube_button, R.id.media_facebook_button,
				R.id.media_twitter_button, R.id.media_tumblr_button, R.id.media_2048_button };

		private static final String[] BUTTON_LABELS = { "Camera", "Gallery", "Audio", "Web", "YouTube", "Facebook",
				"Twitter", "Tumblr", "2048" };

		/**
		 * Drawn above the label; 0 for none.
		 */
		private static final int[] BUTTON_ICONS = { 0, 0, R.drawable.ic_audio, 0, 0, 0, 0, 0, 0 };

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			GridLayout grid = new GridLayout(getActivity());
			// Nine buttons in four columns fill rows of 4, 4 and 1.
			grid.setColumnCount(4);
			for (int i = 0; i < BUTTON_IDS.length; i++) {
				Button button = new Button(getActivity());
				// The resource id is what identifies the button when MediaController handles the
				// click.
				button.setId(BUTTON_IDS[i]);
				button.setText(BUTTON_LABELS[i]);
				// A resource id of 0 draws nothing, so only the audio button gets an icon.
				button.setCompoundDrawablesWithIntrinsicBounds(0, BUTTON_ICONS[i], 0, 0);
				button.setOnClickListener(this);
				grid.addView(button);
			}
			return grid;
		}

		/**
		 * The host activity must be a MainNavigationActivity, or the cast throws
		 * ClassCastException.
		 */
		@Override
		public void onClick(View button) {
			((MainNavigationActivity) getActivity()).getChatMediaController().onClick(button);
		}
	}
}
