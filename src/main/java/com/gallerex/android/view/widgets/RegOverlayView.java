package com.gallerex.android.view.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.InviPicasso;

/**
 * A view that displays a spinner, a message and an icon on a lighter background
 * that overlays whatever view is behind it.
 */
public class RegOverlayView extends FrameLayout {
	/**
	 * Duration in milliseconds that the dialog can autofade after being toggled
	 * visible
	 */
	public static final long AUTO_FADE_DURATION_MS = 2000;

	/** A spinner that can be toggled visible. */
	private ProgressBar pb;

	/** A text view that can be toggled visible. */
	private TextView title;

	/** An image view that can be toggled visible. */
	private ImageView iv;

	/** Handler that keeps track of the task that can auto fade the overlay. */
	private Handler handler = new Handler();

	public RegOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RegOverlayView(Context context) {
		super(context);
		init();
	}

	public RegOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** Inflates this view and looks for the child Views */
	private void init() {
		inflate(getContext(), R.layout.view_reg_overlay, this);
		pb = (ProgressBar) findViewById(R.id.dialog_pb);
		title = (TextView) findViewById(R.id.dialog_title);
		iv = (ImageView) findViewById(R.id.dialog_icon);
		// do not try to apply layout in Layout preview
		if (!isInEditMode()) {
			// Minimum width is 70% of the display width, for example 756 px on a 1080 px screen.
			findViewById(R.id.wrapper).setMinimumWidth((int) (DisplayUtils.getDisplayMetrics().widthPixels * 0.7f));
		}
	}

	/** Hides or shows the spinner. */
	public RegOverlayView spinner(boolean show) {
		pb.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	/** Hides or shows the text view. */
	public RegOverlayView title(boolean show, String text) {
		if (show)
			title.setText(text);
		title.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	/** Hides or shows the icon. */
	public RegOverlayView icon(boolean show, Integer iconResId) {
		if (show)
			InviPicasso.get().load(iconResId).fit().into(iv);
		iv.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	/** Keeps the view around for only 2 seconds */
	public RegOverlayView autoFade() {
		// Call this after toggle(true), because toggle clears all pending callbacks, including
		// this one.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toggle(false);
			}
		}, AUTO_FADE_DURATION_MS);
		return this;
	}

	/**
	 * Hides or shows the view as a whole. Also cancels any auto fade tasks that
	 * were executing at the time
	 */
	public RegOverlayView toggle(boolean show) {
		// Clearing every callback means any later show or hide cancels a pending fade.
		setVisibility(show ? View.VISIBLE : View.GONE);

		// try to cancel the autofade
		handler.removeCallbacksAndMessages(null);
		return this;
	}
}
