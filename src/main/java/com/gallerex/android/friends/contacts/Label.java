/*
 * Inflates list_view_label into itself and shows one header character through its TextView;
 * GroupSettingsAdapter builds one Label for each sticky header. Through HeaderKeeper it also
 * stores a header index.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;

public class Label extends LinearLayout implements HeaderKeeper {
    private TextView mLabel;
    private int mHeaderIndex = 0;

    Label(Context context) {
        super(context);

        // With attachToRoot set to true, the inflated layout becomes a child of this view, so the
        // findViewById below can find the label.
        LayoutInflater.from(context).inflate(R.layout.list_view_label, this,
                true);

        mLabel = (TextView) findViewById(R.id.label);
    }

    public void setText(String label) {
        mLabel.setText(label);
    }

    @Override
    public int getmHeaderIndex() {
        return mHeaderIndex;
    }

    @Override
    public void setmHeaderIndex(int header) {
        mHeaderIndex = header;
    }
}
