/*
 * A WebView that passes each change of scroll position to one optional listener, giving the new
 * and old left and top offsets.
 */
package com.gallerex.android.chat.views.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scrolling to an OnWebViewScrollChangedListener.
 */
public class ScrollableWebView extends WebView {

    private OnWebViewScrollChangedListener mListener;

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWebViewScrollChangedListener(OnWebViewScrollChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class runs first, so the view's own scroll handling is done before the listener
        // sees the new offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
