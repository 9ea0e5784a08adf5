/*
 * A chat text field that hands each key to an optional listener before the input method gets it,
 * and feeds every touch to a GestureDetector whose fling and double-tap callbacks go to a second
 * listener. Both listeners are plain fields that can be set at any time, and a null listener means
 * nobody is told.
 */
package com.gallerex.android.chat.views.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The chat's input field. It offers keys to a listener before the IME sees them, and reports a
 * fling or a double tap on the field.
 */
public class UserInputEditText extends EditText {

	public interface OnKeyPreImeListener {
		/**
		 * Returns true when the key was handled, so the IME does not get it.
		 */
		boolean onKeyPreImeEvent(int keyCode, KeyEvent event);
	}

	/**
	 * Both callbacks fire while the field goes on processing the same touch, so a listener can't
	 * stop the field from moving the cursor or selecting text.
	 */
	public interface OnUserInputFlingListener {
		void onUserInputFling();

		void onUserInputDoubleTap();
	}

	private OnKeyPreImeListener mKeyPreImeListener;
	private OnUserInputFlingListener mFlingListener;
	/**
	 * Built once in the constructor. Its callbacks read mFlingListener at each gesture, so a
	 * listener set later still takes effect.
	 */
	private final GestureDetector mGestureDetector;

	public UserInputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mFlingListener != null) {
					mFlingListener.onUserInputFling();
				}
				// Returning false leaves the fling unconsumed. onTouchEvent ignores the detector's
				// result in any case.
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mFlingListener != null) {
					mFlingListener.onUserInputDoubleTap();
				}
				return false;
			}
		});
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
		mKeyPreImeListener = listener;
	}

	public void setOnFlingListener(OnUserInputFlingListener listener) {
		mFlingListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// With no listener, or a listener that answers false, the key goes on to EditText's
		// default handling.
		if (mKeyPreImeListener != null && mKeyPreImeListener.onKeyPreImeEvent(keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * The field still handles every touch itself; the detector only watches them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
