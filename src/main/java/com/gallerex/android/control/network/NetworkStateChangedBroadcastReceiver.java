/*
 * Shows and hides a connection-lost banner in the activity that a subclass supplies through
 * getActivity. onReceive reads the connected flag that NetworkStateReceiver puts into its
 * ".NETWORK_STATE" broadcast. It looks for the banner in the window's content view, then either
 * inflates it and slides it in, or slides the existing one out. getSlideAnimator drives both
 * directions by animating the banner's top margin. On slide-out it detaches the banner once the
 * animation ends, so the banner's presence in the view tree is what carries over between
 * broadcasts.
 */
package com.gallerex.android.control.network;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;

public abstract class NetworkStateChangedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to false, so such an intent is treated as a lost connection and
		// shows the banner.
		boolean isNetworkConnected = intent.getBooleanExtra(".EXTRA_IS_NETWORK_CONNECTED", false);
		
		ViewGroup parentView = (ViewGroup)getActivity().getWindow().findViewById(android.R.id.content);
		// Finding the banner by id is how a repeated broadcast is recognised: a second disconnect
		// does not add another banner, and a connect with no banner showing does nothing.
		TextView textView = (TextView)parentView.findViewById(R.id.connectivity_banner_text);
		if (isNetworkConnected) {			
			if (textView != null) {
				getSlideAnimator(textView, false).start();
			}
		} else {
			if (textView == null) {
				//There is no banner - need to inflate and display it.
				textView = (TextView) LayoutInflater.from(context).inflate(R.layout.connectivity_banner, parentView, false);
				parentView.addView(textView);
				getSlideAnimator(textView, true).start();
			}			
		}
	}
	
	private ValueAnimator getSlideAnimator(final View view, final boolean show) {
		Context context = InviApplication.getInstance();
		// The negated banner margin is the hidden position. For example, with a 48 px dimension,
		// showing animates topMargin from -48 to 0 and hiding animates it from 0 to -48, both over
		// 300 ms.
		final int value = context.getResources().getDimensionPixelSize(R.dimen.no_connection_banner_margin) * -1;
		final int from = show ? value : 0;
		final int to = !show ? value : 0;
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// New full-width, wrap-height FrameLayout params are set on every frame, so
				// whatever params the banner was added with are replaced while it animates.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.topMargin = (Integer) valueAnimator.getAnimatedValue();
				view.setLayoutParams(params);
				view.requestLayout();					
			}

		});
		animator.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animator animator) {
				// Only the slide-in sets the banner to 80% opacity; the slide-out keeps the
				// current alpha until it ends.
				if (show) {
					view.setAlpha(0.8f);
				}				
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				// After the slide-out the banner is made transparent and detached, which lets the
				// next disconnect inflate a fresh one. The parent null check covers a view that is
				// already removed.
				if (!show) {
					view.setAlpha(0);
					ViewGroup parent = (ViewGroup)view.getParent();
					if (parent != null) {
						parent.removeView(view);
					}
				}
			}
		});
		
		return animator;		
	}
	
	/**
	 * Supplies the activity whose window content view hosts the banner; onReceive calls it on
	 * every broadcast.
	 */
	public abstract Activity getActivity();	

}
