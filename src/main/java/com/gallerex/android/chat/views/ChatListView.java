/*
 * List view whose rows can be looked up by adapter position.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.gallerex.android.view.widgets.stretchy.OverScrollListView;

public class ChatListView extends OverScrollListView {
	
		public ChatListView(Context context, AttributeSet attrs)
		{
            super(context, attrs);
        }

        /**
         * Turns an adapter position into a child index. With first visible position 10, position
         * 12 gives child 2; positions off screen give null.
         */
        public View getViewAt(int position) 
        {
            return getChildAt(position - getFirstVisiblePosition());
        }
}
