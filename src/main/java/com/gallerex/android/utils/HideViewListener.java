/*
 * Listens for an animator to end, then hides its view and resets the alpha to 1, so the next show
 * starts fully opaque.
 */
package com.gallerex.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideViewListener extends AnimatorListenerAdapter {
    final View view;

    HideViewListener(View view) {
        this.view = view;
    }

    /**
     * Resets the alpha and hides the view.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        view.setAlpha(1);
        view.setVisibility(View.GONE);
    }
}
