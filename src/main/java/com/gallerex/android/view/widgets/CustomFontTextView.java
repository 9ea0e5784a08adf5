package com.gallerex.android.view.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.gallerex.android.model.Const;
import com.gallerex.android.model.Settings;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
    	super(context, attrs);
       
        //reapply the text size from the layout so the user's text size setting is applied to it
        String textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
        if (textSize != null && textSize.endsWith("dip")) {
            float dipSize = Float.valueOf(textSize.substring(0, textSize.length() - 3));
            this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dipSize);
        } else if (textSize != null && textSize.endsWith("sp")) {
            float dipSize = Float.valueOf(textSize.substring(0, textSize.length() - 2));
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, dipSize);
        }

    }
    
    public CustomFontTextView(Context cntxt) {
		super(cntxt);
	}

	@Override
    public void setTextSize(float size) {
    	// TextView's one-argument form passes the size on as sp to setTextSize(int, float), so
    	// both factors apply: 16 at LARGE gives 16 × 1.5 × 1.25 = 30 sp.
    	switch (Settings.getTextSize()) {
		case TINY:
			super.setTextSize(size / 2);
			break;
		case SMALL:
			super.setTextSize(size / 1.5f);
			break;
		case LARGE:
			super.setTextSize(size * 1.5f);
			break;
		default:
			super.setTextSize(size);
			break;
		}
    }

    @Override
    public void setTextSize(int unit, float size) {
    	// Each size passed in is scaled by the user's setting: 16 becomes 20 at LARGE and 12.8 at
    	// SMALL.
    	switch (Settings.getTextSize()) {
		case TINY:
			super.setTextSize(unit, size / 1.5f);
			break;
		case SMALL:
			super.setTextSize(unit, size / 1.25f);
			break;
		case LARGE:
			super.setTextSize(unit, size * 1.25f);
			break;
		default:
			super.setTextSize(unit, size);
			break;
		}
    }
    
	@Override
	public void setTypeface(Typeface tf, int style) {
		// skip this while in the layout editor
		if (!isInEditMode()) {
			switch (Settings.getFontType()) {
			case INVI:
				super.setTypeface(Const.UI.Fonts.DEFAULT, style);
				
				break;
			default:
				// use the typeface as given
				super.setTypeface(tf, style);
				break;
			}
		}
	}
	
	/**
	 * This method should only be used when trying to explicitly
	 * change the typeface to something other than what the user has set.
	 * 
	 * @param tf the custom typeface
	 * @param style the style
	 */
	public void setTypefaceCustom(Typeface tf, int style) {
		super.setTypeface(tf, style);
	}


}
