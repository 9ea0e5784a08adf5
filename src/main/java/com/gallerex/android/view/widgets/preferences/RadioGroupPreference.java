/*
 * Shows a preference as a group of radio buttons built when the view is created, pairing the
 * labels from the entries attribute with the values from entryValues, and stores the selected
 * value as a persisted string. The constructor validates the two arrays. onSetInitialValue fills
 * mCurrentValue from storage or from the default. onCreateView builds one button per entry and
 * selects the one matching mCurrentValue. onCheckedChanged maps the checked button back to its
 * value and persists it. Each button's ID equals its entry index, which is what lets the checked
 * ID index mEntryValues directly.
 */
package com.gallerex.android.view.widgets.preferences;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gallerex.android.R;
import com.gallerex.android.model.Const;

public class RadioGroupPreference extends Preference implements RadioGroup.OnCheckedChangeListener {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private RadioGroup mRadioGroup;
    private CharSequence mCurrentValue;

    public RadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 0 of the styleable is read as the visible labels and index 1 as the stored values.
        // The arrays are paired by position, so they must have equal lengths.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RadioGroupPreference);
        mEntries = ta.getTextArray(0);
        mEntryValues = ta.getTextArray(1);

        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException("Missing entries or entryValues property");
        } else if (mEntries.length != mEntryValues.length) {
            throw new IllegalStateException("Different number of entries/entryValues");
        }

        ta.recycle();

        setLayoutResource(R.layout.radio_group_preference);
    }

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioGroupPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // When nothing has been persisted yet, the first entry value becomes the current
            // value.
            mCurrentValue = getPersistedString((String) mEntryValues[0]);
        } else {
            mCurrentValue = (String) defaultValue;
            persistString((String) mCurrentValue);
        }
    }

    /**
     * Checks the radio whose paired value equals the given value; a null value leaves the group
     * unchanged.
     */
    private void selectRadioByValue(CharSequence value) {
        if (value != null) {
            int numValues = mEntryValues.length;

            for (int n = 0; n < numValues; n++) {
                if (value.equals(mEntryValues[n])) {
                    mRadioGroup.check(n);
                }
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        int[] attrs = new int[] { R.attr.preferenceTextColor };

        // Cache the label color state list (so that we can
        // use it in the dynamically created radio buttons)
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
        ColorStateList textColor = ta.getColorStateList(0);
        ta.recycle();

        // Create the preference view
        View view = super.onCreateView(parent);

        mRadioGroup = (RadioGroup)view.findViewById(R.id.radio_group);

        Context context = getContext();

        int numEntries = mEntries.length;

        for (int n = 0; n < numEntries; n++) {
            RadioButton radio = new RadioButton(context);

            radio.setTextColor(textColor);
            radio.setText(mEntries[n]);
            // The ID is the entry index, so onCheckedChanged can use checkedId as an index into
            // mEntryValues; for three entries the IDs are 0, 1 and 2.
            radio.setId(n);
            radio.setTypeface(Const.UI.BUTTON_FONT, Typeface.BOLD);
            radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

            mRadioGroup.addView(radio);
        }

        // The listener is attached before the initial selection, so that check also reaches
        // onCheckedChanged, where the unchanged value stops a redundant persist.
        mRadioGroup.setOnCheckedChangeListener(this);

        selectRadioByValue(mCurrentValue);

        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        CharSequence oldValue = mCurrentValue;

        mCurrentValue = String.valueOf(mEntryValues[checkedId]);

        // Persists and refreshes only when the value really changed and no change listener vetoed
        // it.
        if (!mCurrentValue.equals(oldValue) && callChangeListener(mCurrentValue)) {
            persistString((String) mCurrentValue);

            notifyChanged();
        }
    }
}
