/*
 * Base view for one contact row in an expandable list. A subclass supplies the layout, which is
 * inflated into this LinearLayout, and then the photo, name and, when multiple choice is on, a
 * checkbox are bound. The Checkable methods forward to that checkbox and do nothing when none was
 * bound, so a single-choice row always reports unchecked. setPhoneNumber, setPhoto and reset have
 * empty bodies here for subclasses to override.
 */
package com.gallerex.android.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.images.ImageViewWrapper;
import com.gallerex.android.view.widgets.ExpandableListViewAdapter;

public abstract class AbsContactsListItem<T> extends LinearLayout implements
        ExpandableListViewAdapter.ListGroupItem<T>, Checkable {
    private CheckBox mCheckBox;
    private boolean mCheckable = false;
    public ImageView mPhoto;
    private ImageViewWrapper mPhotoWrapper;
    protected TextView mDisplayName;

    public AbsContactsListItem(Context context, boolean supportMultichoice) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        // getLayoutResId is called from this constructor, so a subclass override runs before the
        // subclass's own fields are initialized and must not read them.
        LayoutInflater.from(context).inflate(getLayoutResId(), this);

        // Only multiple-choice rows require the checkbox. A layout without one fails at
        // construction here instead of later when checked.
        if (supportMultichoice) {
            mCheckBox = (CheckBox) findViewById(R.id.checkbox);
            if (mCheckBox == null) {
                throw new IllegalStateException("Layout must define a checkbox with id 'checkbox'");
            }
        }

        mPhoto = (ImageView)findViewById(R.id.photo);
        mDisplayName = (TextView)findViewById(R.id.name);
    }

    protected abstract int getLayoutResId();

    protected void setDisplayName(String data) {
        mDisplayName.setText(data);
    }

    protected void setPhoneNumber(String data) {
        return;
    }

    protected void setPhoto(Bitmap data) {
        return;
    }

    @Override
    public boolean isChecked() {
        return mCheckBox != null ? mCheckBox.isChecked() : false;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mCheckBox != null) {
            mCheckBox.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (mCheckBox != null) {
            mCheckBox.toggle();
        }
    }

    @Override
    public void setCheckable(boolean checkable) {
        mCheckable = checkable;
        if (mCheckBox != null) {
            // GONE takes the checkbox out of the layout, so the name and photo reflow into its
            // space when the row is not checkable.
            mCheckBox.setVisibility(mCheckable ? View.VISIBLE : View.GONE);
            mCheckBox.setFocusable(false);  // don't take away listview focus!
        }
    }

    public void reset(){
    }
}
