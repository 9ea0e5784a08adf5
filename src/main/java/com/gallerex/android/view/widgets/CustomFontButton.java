/*
 * Button that picks its typeface from a bold flag read from the CustomFontButton styleable
 * attributes: bold uses Const.UI.Fonts.BOLD, otherwise Const.UI.BUTTON_FONT.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.gallerex.android.R;
import com.gallerex.android.model.Const;

public class CustomFontButton extends Button {

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Skipped in the layout editor, where the custom fonts are not applied.
        if (!isInEditMode()) {
        	// set to not bold
        	boolean bold = false;
        	
        	if (attrs != null) {
        		TypedArray a = context.obtainStyledAttributes(attrs,
        				R.styleable.CustomFontButton);
        		if (a != null) {
        			// get the bold data
        			if (a.hasValue(0)) {
        				// Index 0 is the first attribute of the CustomFontButton styleable; when
        				// it is absent the button stays non-bold.
        				bold = a.getBoolean(0, false);
        			}
        		
        			// recycle the TypedArray to avoid any memory leaks
        			a.recycle();
        		}
        	}
        	
        	if (bold) {
        		setTypeface(Const.UI.Fonts.BOLD);
        	} else {
        		setTypeface(Const.UI.BUTTON_FONT);
        	}
        }
    }
    
    
}
