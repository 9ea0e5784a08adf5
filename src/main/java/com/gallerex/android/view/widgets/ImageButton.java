/*
 * Image button with no default background that tints its drawable while it is pressed.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.gallerex.android.model.Const;

public class ImageButton extends android.widget.ImageButton {

   public ImageButton(Context context) {
      super(context);
      setBackgroundResource(0);
   }
   
   /**
    * Each constructor clears the background after the base class applies its style.
    */
   public ImageButton(Context context, AttributeSet attrs) {
      // XML attributes are passed to the base class; the default background is then cleared.
      super(context, attrs);
      setBackgroundResource(0);
   }
   
   public ImageButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setBackgroundResource(0);
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // The tint stays on until ACTION_UP or ACTION_CANCEL removes it.
            getDrawable().setColorFilter(Const.UI.IMAGE_COLOR_FILTER);
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            getDrawable().setColorFilter(null);
            break;
      }
      // The event still reaches the base class, so press and click handling keep working.
      return super.onTouchEvent(event);
   }
}
