/*
 * EditText that shows a clear button as its right compound drawable and empties the text when the
 * button is tapped. The widget registers itself as its own focus and touch listener. Listeners
 * that callers pass to the overridden setters are stored and called from its own callbacks. The
 * icon is shown or hidden by a text watcher while focused, and by a posted check on each focus
 * change.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallerex.android.R;
import com.gallerex.android.utils.simplifiers.SimpleTextWatcher;

import org.apache.commons.lang3.StringUtils;

/**
 * An {@link InviEditText} that contains a clear text button on the right side.
 * <p>
 *  Shows the clear drawable while the EditText has focus and contains text.
 */
public class ClearableEditText extends InviEditText implements View.OnTouchListener, View.OnFocusChangeListener {
	
	private Drawable clearDrawable;
	private ClearableEditText.Listener listener;
	
	// Optional to provide a custom onFocusChangeListener and onTouchListener
	private View.OnFocusChangeListener onFocusChangeListener;
	private View.OnTouchListener onTouchListener;
	
	public interface Listener {
		void keyboardEvent(boolean isShow);
		void didClearText(View view);
	}
	
	public ClearableEditText(Context context) {
		super(context);
		init(context, null);
	}
    
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	    init(context, attrs);
	}
	
    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(final Context context, AttributeSet attrs) {
    	// Index 2 is the right drawable, in left, top, right, bottom order.
    	clearDrawable = getCompoundDrawables()[2]; 
    	
		if (clearDrawable == null && attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
			if (arr != null) {
				// index of the clear drawable attribute
				if (arr.hasValue(0)) {
					clearDrawable = arr.getDrawable(0);
				}
				arr.recycle();
			}
		}
		
		// size the drawable to its intrinsic bounds
		if (clearDrawable != null) {
			clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());

		    // While focused, typing any character, even whitespace, shows the icon, and emptying
		    // the text hides it.
		    addTextChangedListener(new SimpleTextWatcher() {				
				@Override
				public void afterTextChanged(Editable s) {
					if(isFocused()) {
			            setClearIconVisible(StringUtils.isNotEmpty(getText()));
			        }
				}
			});

			// Calls super because the setters below only store a listener; registration happens
			// only when a clear drawable exists.
			super.setOnFocusChangeListener(this);
			super.setOnTouchListener(this);
		}
    }
    
    protected void setClearIconVisible(boolean visible) {
        Drawable x = visible ? clearDrawable : null;
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], x, compoundDrawables[3]);
    }
    
    @Override
	public void onFocusChange(View view, boolean hasFocus) {
    	// Posted so the check runs after the focus change has settled. When focused, the icon is
    	// shown only if the text is not blank. When unfocused, the icon is hidden only if the text
    	// is blank, so non-blank text keeps it visible.
    	post(new Runnable() {
            @Override
            public void run() {
        		if(isFocused()) {
        			if(!isDrawableVisible()){
        				setClearIconVisible(StringUtils.isNotBlank(getText()));
        			}
        		} else {
        			if(StringUtils.isBlank(getText()) && isDrawableVisible()){
        				setClearIconVisible(false);	
        			}
        		}
            }
        });
		
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChange(view, hasFocus);
		}
		
		if (listener != null) {
			listener.keyboardEvent(hasFocus);
		}
	}
    
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean result = false;
		if (getCompoundDrawables()[2] != null) // this.getCompoundDrawables()[2] == clearDrawable
        {
            // Example: width 400, right padding 16 and a 48 px drawable count as a hit when a
            // finger lifts at x above 336.
            boolean touched = motionEvent.getAction() == MotionEvent.ACTION_UP && motionEvent.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth();
            if(touched) {
                setText("");
                if (listener != null) {
                	listener.didClearText(this);
                }
                // Hides the icon directly, since the text watcher only does so while focused.
                setClearIconVisible(false);
            }
        }
		
		if (onTouchListener != null) {
			result = onTouchListener.onTouch(view, motionEvent);
		}
				
		// Returns false unless an external listener consumes the event, so the EditText still
		// handles the touch normally.
		return result;
	}

	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
		this.onFocusChangeListener = onFocusChangeListener;
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	private boolean isDrawableVisible(){
		return getCompoundDrawables()[2] != null;
	}
    
}
