/*
 * Styles a TextView as the group-active label. Each of the three constructors runs the same setup:
 * 20sp text, 10px padding on all sides, and the active indicator drawn at the left with 10px
 * between icon and text, in the invi_blue colour.
 */
package com.gallerex.android.chat.views.status;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.model.Const;

/**
 * A view that displays the group's active status indicator in the chat.
 */
public class GroupActiveStatus extends TextView {
    public GroupActiveStatus(Context context) {
        super(context);
        init();
    }

    public GroupActiveStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupActiveStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTextSize(20);
        setPadding(10, 10, 10, 10);
        setCompoundDrawablePadding(10);

        // isInEditMode is true in the layout editor preview; there the app font constant is
        // skipped and the default typeface stays.
        if (!isInEditMode()) {
            setTypeface(Const.UI.Fonts.DEFAULT);
        }

        setTextColor(getResources().getColor(R.color.invi_blue));
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_active_indicator, 0, 0, 0);
    }
}
