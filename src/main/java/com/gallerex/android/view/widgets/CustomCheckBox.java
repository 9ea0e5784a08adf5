/*
 * Check box row that inflates custom_check_box into itself and toggles its own checked state when
 * clicked. setIsChecked keeps the indicator image and the background in step: checked shows the
 * "on" icon on light gray, unchecked the "off" icon on white. The title, the icon and a free-form
 * type string are set by the caller.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gallerex.android.R;

public class CustomCheckBox extends RelativeLayout implements View.OnClickListener {
    
    private CustomFontTextView mTitle;
    private ImageView mImage;
    private ImageView isCheckedImage;
    /**
     * Starts false, but the indicator and background are only applied once setIsChecked is called;
     * until then they show whatever the layout defines.
     */
    private boolean isChecked;
	private String mType;

    public CustomCheckBox(Context context) {
        super(context);
        init(context);
    }
    
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    
    public String getTitle() {
        return mTitle.getText().toString();
    }
    
    public void setImage(int res) {
        mImage.setImageResource(res);
    }

    @Override
    public void onClick(View view) {
        // Toggles through setIsChecked so the visuals change together with the flag.
        setIsChecked(!isChecked());
    }

    public boolean isChecked() {
        return isChecked;
    }
    
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
        isCheckedImage.setImageResource(isChecked ? 
                R.drawable.btn_check_on_holo_dark : R.drawable.btn_check_off_holo_dark);
        if (isChecked) {
            setBackgroundResource(R.color.light_gray);
        } else {
            setBackgroundResource(R.color.white);
        }
    }
    
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_check_box, this);
        mTitle = (CustomFontTextView) findViewById(R.id.checkbox_title);
        mImage = (ImageView) findViewById(R.id.checkbox_image);
        isCheckedImage = (ImageView) findViewById(R.id.is_checked_image);
        
        //listen to clicks
        setOnClickListener(this);
    }

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}
}
