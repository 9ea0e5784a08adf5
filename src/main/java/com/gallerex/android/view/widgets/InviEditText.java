/*
 * An EditText that clears focus and hides the soft keyboard when the user presses Done, Search or
 * back, and reports focus changes to an optional Listener. The built-in editor-action handler is
 * installed once at construction. A listener set later is stored rather than registered, so it
 * runs in addition to that handler instead of replacing it.
 */
package com.gallerex.android.view.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class InviEditText extends EditText {

    /**
     * The flag passed is the new focus state, not measured keyboard visibility.
     */
    public interface Listener {
        void onKeyboardEvent(boolean isKeyboardShown);
    }

    protected Listener listener;

    protected TextView.OnEditorActionListener editorActionListener;

    public InviEditText(Context context) {
        super(context);
        init();
    }

    public InviEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InviEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // Calls super directly because this class's override only stores the listener.
        super.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The outer listener is still called for Done and Search; the action counts as
                // handled if either side handles it.
                boolean isActionDone = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clearFocus();
                    closeKeyboard();
                    isActionDone = true;
                }
                // pass the action on to the externally set listener, if any
                return editorActionListener != null
                        ? editorActionListener.onEditorAction(view, actionId, event) || isActionDone
                        : isActionDone;
            }
        });
    }

    /**
     * Implementing own OnEditorActionListener
     */
    @Override
    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        // Stored only; the built-in handler forwards to it, and null just drops the forwarding.
        editorActionListener = l;
    }

    /**
     * Back-button dispatcher
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Checked before the input method sees the key, so the first back press hides the keyboard
        // here instead of being consumed by the input method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Context context = getContext();
            if (context instanceof Activity) {
                // clear focus and close keyboard only if current focused layout is a current EditText.
                Activity activity = (Activity) context;
                View focusedView = activity.getCurrentFocus();
                // Acts only when this view has focus; returning true consumes the back press so
                // the activity does not also handle it.
                if (this.equals(focusedView)) {
                    clearFocus();
                    closeKeyboard();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null) {
            listener.onKeyboardEvent(focused);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void closeKeyboard() {
        Context context = getContext();
        if (context != null) {
            // Hides the keyboard for the window this view is attached to.
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
    }
}
