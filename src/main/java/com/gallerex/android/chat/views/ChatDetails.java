/*
 * Header bar for a chat thread. It inflates its own layout into itself, then shows the thread
 * title, a group member count, a back icon and a settings button. setThread fills these from a
 * ThreadDescriptor, and clearData blanks the texts and hides the back icon and settings button
 * again. Taps on the settings button go to the listener registered through
 * setChatDetailsInterface.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.ThreadDescriptor;

import org.apache.commons.lang3.StringUtils;

public class ChatDetails extends RelativeLayout
{
	public interface ChatDetailsInterface 
	{
		void onChatSettingsClicked();
	}
	
	public interface ChatDetailsOnTouchInterface
	{
		boolean onChatDetailsTouch(MotionEvent event);
	}
	
	private TextView mText;
	private TextView tvGroupCountOverlay;
	private ImageView ivBack;
	private FrameLayout btnChatSettings;
	private ChatDetailsInterface chatDetailsInterface;
	private ChatDetailsOnTouchInterface chatDetailsOnTouchInterface;
	
	public ChatDetails(Context context) 
	{
		super(context);

		init(context);
	}

	public ChatDetails(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init(context);
	}

	public ChatDetails(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	private void init(Context context)
	{
		// Inflating with this view as the root adds the layout's views as children of this
		// RelativeLayout, which the findViewById calls below rely on.
		View.inflate(context, R.layout.chat_details, this);
		
		mText = (TextView) findViewById(R.id.text);
		tvGroupCountOverlay = (TextView) findViewById(R.id.tv_group_count);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		btnChatSettings = (FrameLayout) findViewById(R.id.btn_chat_settings);
		
		btnChatSettings.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Until setChatDetailsInterface is called, or after it is called with null, taps
				// on the settings button are ignored.
				if (chatDetailsInterface != null)
				{
					chatDetailsInterface.onChatSettingsClicked();
				}
			}
		});
	}
	
    public void clearData() 
    {
        if (mText != null)
            mText.setText("");
        
        if (tvGroupCountOverlay != null)
        {
            tvGroupCountOverlay.setText("");
        }
        
        // ivBack and btnChatSettings are used without null checks, so the layout must contain both
        // ids; setThread makes the back icon visible again.
        ivBack.setVisibility(View.GONE);
        btnChatSettings.setVisibility(View.GONE);
    }
	
    /**
     * The title rule differs by thread type. For a group, a blank title (null, empty or whitespace
     * only) falls back to the member string. For a one-to-one thread, only a null or empty title
     * falls back to the phone number. A title of "  " stays as the group's title source only if
     * not blank, so a group gets the members while a one-to-one thread shows "  ".
     */
    public void setThread(ThreadDescriptor thread)
    {
        StringBuilder title = new StringBuilder();

        ivBack.setVisibility(View.VISIBLE);
        
        // The settings button is shown only for group threads.
        btnChatSettings.setVisibility(thread.isGroup() ? View.VISIBLE : View.GONE);
        
        if (thread.isGroup())
        {            
            String chatTitle = thread.getChatTitle();

            if (StringUtils.isBlank(chatTitle)) 
            {
                chatTitle = thread.getGroupMembersAsString();
            }

            title.append(chatTitle);
            tvGroupCountOverlay.setText(String.format("%d", thread.getGroupSize()));
        }
        else
        {
            String chatTitle = thread.getChatTitle();
            // The phone number is read even when a title exists, so a one-to-one thread must have
            // a current message channel.
            String phoneNumber = thread.getCurrentMessageChannel().getPhoneNumber();
            
            if (chatTitle != null && chatTitle.length() > 0)
            {
                title.append(chatTitle);
            }
            else
            {
                title.append(phoneNumber);
            }
            
            // Removes any compound drawables from the title text.
            mText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        // The count overlay is hidden here for one-to-one threads, whose branch above never
        // touches it.
        tvGroupCountOverlay.setVisibility(thread.isGroup() ? View.VISIBLE : View.GONE);
        mText.setText(title.toString());
    }
	
    public void setChatDetailsInterface(ChatDetailsInterface chatDetailsInterface)
    {
    	this.chatDetailsInterface = chatDetailsInterface;
    }

    public void setChatDetailsOnTouchInterface(ChatDetailsOnTouchInterface chatDetailsOnTouchInterface)
    {
    	this.chatDetailsOnTouchInterface = chatDetailsOnTouchInterface;
    }

}
