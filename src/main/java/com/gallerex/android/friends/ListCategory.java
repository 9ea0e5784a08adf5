/*
 * Section header for lists, inflated from list_category with a title and an optional description
 * line. The description setters treat resource id 0, or null or empty text, as no description:
 * they clear the text and set it to GONE so it takes no space. Otherwise they set the text and
 * make the line visible.
 */
package com.gallerex.android.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;

public class ListCategory extends LinearLayout {
    private TextView mHeader;
    private TextView mDescription;

    public ListCategory(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_category, this, true);
        mHeader = (TextView)findViewById(R.id.category_name);
        mDescription = (TextView)findViewById(R.id.category_description);
    }

    public void setText(int resource) {
        mHeader.setText(resource);
    }

    public void setText(String text) {
        mHeader.setText(text);
    }

    public void setDescription(int resource){
        // Android never assigns resource id 0, so it serves as the marker for no description.
        if(resource == 0){
            mDescription.setText("");
            mDescription.setVisibility(View.GONE);
        }else{
            mDescription.setText(resource);
            mDescription.setVisibility(View.VISIBLE);
        }
    }

    public void setDescription(String text){
        if(text == null || text.length() == 0){
            mDescription.setText("");
            mDescription.setVisibility(View.GONE);
        }else{
            mDescription.setText(text);
            mDescription.setVisibility(View.VISIBLE);
        }
    }
}
