/*
 * Wraps an inflated text field that reports typed queries to a listener once typing pauses, and
 * shows or hides the soft keyboard around it. Each text change cancels any pending search message
 * and schedules a new one on the watcher's Handler, so the listener's search gets the field's text
 * only after edits stop. A touch on the field sets the auto-show flag. While it is set, becoming
 * visible or changeFocus(true) focuses the field and posts a request to show the keyboard, and
 * changeFocus(false) clears the flag and hides the keyboard.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.utils.simplifiers.SimpleTextWatcher;

public class SearchView extends FrameLayout {

	private EditText mSearchInput;
	private static String lastSearch = "";
	private OnSearchListener mSearchListener = null;
	private SearchInputTextWatcher mTextWatcher = null;
	/**
	 * Set true by any touch on the field and cleared by changeFocus(false);
	 * setAutoShowKeyboardOnShow can set either value.
	 */
	private boolean mAutoShowKeyboardOnShow = false;

	public static interface OnSearchListener {

		public void search(String text);

		public void scroll();
	}

	public SearchView(Context context) {
		super(context);
		this.init(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
		// Only the XML-inflation constructor applies the app-wide background color; the
		// one-argument constructor keeps the default.
		this.setBackgroundColor(AppModel.backgroundColor);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
	}

	public void setAutoShowKeyboardOnShow(boolean autoShow) {
		mAutoShowKeyboardOnShow = autoShow;
	}

	private void init(Context context) {
		// Inflates with this view as parent, so the field can only be looked up with findViewById
		// after this call.
		LayoutInflater.from(context).inflate(R.layout.search_view, this);

		mSearchInput = (EditText) findViewById(R.id.search_edittext);

		mTextWatcher = new SearchInputTextWatcher();

		// The text is emptied before the watcher is attached, so initialising schedules no search.
		mSearchInput.setText("");
		mSearchInput.addTextChangedListener(mTextWatcher);
		mSearchInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
		
		mSearchInput.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mAutoShowKeyboardOnShow = true;
				// Returning false leaves the touch unconsumed, so the field still handles focus
				// and the cursor as usual.
				return false;
			}
		});
	
	}

	public void cleanSearchView() {
		// This goes through the watcher, so clearing also schedules a debounced search with an
		// empty string.
		mSearchInput.setText("");
	}

	public void setListener(OnSearchListener listener) {
		this.mSearchListener = listener;
	}

	public void setHint(String hint) {
		mSearchInput.setHint(hint);
	}

	public void setHint(int hintResId) {
		mSearchInput.setHint(hintResId);
	}

	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// This callback also fires when an ancestor changes visibility; the identity check limits
		// it to this view, and the null check covers calls made before init assigns the field.
		if (changedView == this && visibility == VISIBLE && mSearchInput != null) {
			if (mAutoShowKeyboardOnShow) {
				mSearchInput.requestFocus();
				// Posting lets the focus request take effect before the keyboard is asked for.
				mSearchInput.post(new Runnable() {

					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mSearchInput, 0);

					}
				});
			}
		}
	}

	public void changeFocus(boolean state) {
		if (state) {
			boolean visible = isVisible();
			if (visible && mSearchInput != null) {
				if (mAutoShowKeyboardOnShow) {
					mSearchInput.post(new Runnable() {

						@Override
						public void run() {
							InputMethodManager inputMethodManager = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(mSearchInput, 0);
							mSearchListener.scroll();
						}
					});
					mSearchInput.requestFocus();
				}
			}
		} else {
			mAutoShowKeyboardOnShow = false;
			hideKeyboard();
		}
	}

	private class SearchInputTextWatcher extends SimpleTextWatcher implements
			Handler.Callback {

		private static final int MSG_SEARCH_CATALOG = 2;

		/**
		 * Bound to the looper of the thread that builds the view, so handleMessage and the
		 * listener's search run on that thread.
		 */
		private Handler mHandler = new Handler(this);

		@Override
		public void afterTextChanged(final Editable s) {

			// Dropping the pending message first means three keystrokes 100 ms apart produce one
			// search, 350 ms after the last one.
			reset();

			// Debounce: search only after typing pauses.
			mHandler.sendEmptyMessageDelayed(MSG_SEARCH_CATALOG, 350);

		}

		void reset() {
			mHandler.removeMessages(MSG_SEARCH_CATALOG);
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_CATALOG:
				if (mSearchListener != null) {
					mSearchListener.search(mSearchInput.getEditableText()
							.toString());
				}

				break;
			default:
				break;
			}

			return true;
		}
	}

}
