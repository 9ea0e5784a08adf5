package com.gallerex.android.chat.views.web;

/**
 * Listener to catch WebView's onScrollChanged method calls.
 *
 */
public interface OnWebViewScrollChangedListener {

    /**
     * The arguments are the new and previous horizontal and vertical scroll offsets, as in
     * View.onScrollChanged.
     */
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
