/*
 * Styles a TextView as the group-inactive label. It uses the same size, padding and left-hand icon
 * layout as GroupActiveStatus, with the inactive colour resource and indicator drawable instead.
 * Each constructor ends in init, so inflated and code-built instances look alike.
 */
package com.gallerex.android.chat.views.status;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.model.Const;

/**
 * A view that displays the group's inactive status indicator in the chat.
 */
public class GroupInactiveStatus extends TextView {

    public GroupInactiveStatus(Context context) {
        super(context);
        init();
    }

    public GroupInactiveStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupInactiveStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTextSize(20);
        setPadding(10,10,10,10);
        setCompoundDrawablePadding(10);

        // The custom typeface is applied only outside the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(Const.UI.Fonts.DEFAULT);
        }

        setTextColor(getResources().getColor(R.color.inactive_indicator_color));
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_inactive_indicator, 0, 0, 0);
    }
}
