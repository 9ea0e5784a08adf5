/*
 * Shows an invite screen for one contact passed in the arguments. Each of the contact's phone
 * numbers and email addresses becomes a checkbox, and exactly one is selected at a time. The send
 * button turns the selection into an SMS intent or an email chooser and logs the method used.
 * getThread separately builds or loads the chat thread for the same contact and publishes it as
 * the current thread.
 */
package com.gallerex.android.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.view.widgets.CustomCheckBox;
import com.gallerex.android.view.widgets.CustomFontButton;
import com.gallerex.android.view.widgets.CustomFontTextView;

import java.util.LinkedList;
import java.util.List;

public class InviteFragment extends Fragment implements View.OnClickListener{
  	public static final String TAG = "InviteFragment";
  	public static final String EXTRA_USER = "user";
  	private ThreadDescriptor mThread = null;
  	
  	LinearLayout mButtonLayout;
    CustomFontTextView inviteTitle;
    CustomFontButton sendButton;
    
  	private List<CustomCheckBox> mCheckboxButtons;
  	
  	public boolean shouldRefreshOnPause = true;
  	private UserDescriptor mUser;
  	
  	/**
  	 * Current selection, copied from the checked checkbox; isChecked stays false and mType null
  	 * until an entry is selected.
  	 */
  	private InviteType mType;
  	private String mPhoneOrAddress;
  	private boolean isChecked;
  	private boolean mVisibileFragment = false;  	
  	
  	public void hideFragment(boolean hide) {
  		
  		mVisibileFragment = !hide;
  	}
  	
  	public static InviteFragment newInstance(final UserDescriptor user) {
  		InviteFragment fragment = new InviteFragment();
  		Bundle args = new Bundle();
  		args.putParcelable(EXTRA_USER, user);
  		fragment.setArguments(args);
  		return fragment;
  	}
  	 
  	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInviteUser();
    }
  
  	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.invite_view, null);
        Analytics.trackScreen("screen_invite");
        initUI(root);
        return root;
    }
    
    /**
     * mButtonLayout must be found before any addCheckboxItem call, since that method adds nothing
     * while it is null. Phones are added before emails, so a contact with both gets the first
     * phone preselected.
     */
    private void initUI(final View view){
    	String title = getString(R.string.invite_contact_text,mUser.getDisplayName());
    	
    	inviteTitle = (CustomFontTextView) view.findViewById(R.id.invite_title);
    	inviteTitle.setText(title);
    	
    	mButtonLayout = (LinearLayout)view.findViewById(R.id.invite_button_layout);
    	
    	// Falls back to the first name only when the display name is null, not when it is empty.
    	String buttonTitle = mUser.getDisplayName() != null ? mUser.getDisplayName() : mUser.getFirstName();
    	String inviteText = getString(R.string.invite_button_text,buttonTitle);
    	
    	sendButton = (CustomFontButton)view.findViewById(R.id.send_invite);
    	sendButton.setText(inviteText);
    	
    	// add checkbox buttons
    	mCheckboxButtons = new LinkedList<CustomCheckBox>();
    	
    	if (mUser.phoneNumbers != null && mUser.phoneNumbers.size() > 0) {
    		for(String phone : mUser.phoneNumbers)
    			addCheckboxItem(phone, InviteType.PHONE);
    	}
    	
    	if (mUser.emailAddresses != null && mUser.emailAddresses.size() > 0) {
    		for (String email : mUser.emailAddresses) 
    			addCheckboxItem(email, InviteType.EMAIL); 	
    	}
    	
    	// Preselects the first entry so sending works without a tap; with no phones or emails
    	// nothing is selected.
    	if(mCheckboxButtons.size() > 0){
    		mCheckboxButtons.get(0).setIsChecked(true);
    		mType = InviteType.valueOf(mCheckboxButtons.get(0).getType());
    		mPhoneOrAddress = mCheckboxButtons.get(0).getTitle();
    		isChecked = true;
    	}
    	
    	sendButton.setOnClickListener(this);
    }
    
    
    /**
     * Builds the thread on the first call and returns the same one afterwards.
     */
    public ThreadDescriptor getThread() {
        if (mThread == null) {
            // put the current chat into the current thread
            initChatThread();
        }

        return mThread;
    }
    
	
   	/**
   	 * SMS is sent only when a phone entry is selected, and only if IntentUtils.resolveIntent
   	 * accepts the intent; otherwise a toast is shown. The email branch sets the message/rfc822
   	 * type, goes through a chooser and shows a toast when no activity handles it.
   	 */
   	@Override
      public void onClick(View view){
    	  String inviteAnalyticsType = null;
    	  //if the selected item is a phone number - send an SMS, otherwise - Email
    	  if(isChecked && mType.compareTo(InviteType.PHONE) == 0){
    		  inviteAnalyticsType = "sms";
    		  if(mUser.phoneNumbers != null && mUser.phoneNumbers.size() > 0){
	              Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
	                              Uri.parse("smsto:" + mPhoneOrAddress));

					intent.putExtra("sms_body", getString(R.string.invite_text));

		          if(IntentUtils.resolveIntent(intent))
		        	  startActivity(intent);
		          else
		        	  ToastUtils.show(getActivity(), R.string.no_sms_client_msg, Toast.LENGTH_LONG);
		    		
	          } else
	        	  ToastUtils.show(getActivity(), getString(R.string.invite_no_phone_number), Toast.LENGTH_LONG);
   	      } else if(mUser.emailAddresses != null && mUser.emailAddresses.size() > 0 && mType.compareTo(InviteType.EMAIL) == 0){
        	  inviteAnalyticsType = "email";
	    	  Intent i = new Intent(Intent.ACTION_SEND); 
	    	  i.setType("message/rfc822");
	    	  i.putExtra(Intent.EXTRA_EMAIL  , new String[]{mPhoneOrAddress});
	    	  i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_welcome_to_invi));
	    	  i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.invite_please_join_invi));
	    	  try {
	    	      startActivity(Intent.createChooser(i, getString(R.string.invite_send_mail)));
	    	  } catch (ActivityNotFoundException ex) {
	    		  ToastUtils.show(getActivity(), getString(R.string.invite_no_emails), Toast.LENGTH_LONG);
	    	  }
    	  }
   		
   		  // Tracked on every press; the method value stays null when neither branch ran.
   		  Analytics.trackEvent("invite_button_pressed", "method", inviteAnalyticsType);
   	}

    private boolean checkIfSMSEnabled(Intent intent) {
        PackageManager packageManager = getActivity().getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        return resolveInfo != null;
    }
   	
   	private void initInviteUser() {
    	Bundle args = getArguments();
    	mUser = (UserDescriptor) args.get(EXTRA_USER);
    	mUser.getDefaultContactCoverPhotoUri();
    }

    /**
     * Initialize the thread for the invited user, reusing a stored thread
     * when one already exists for that user.
     */
    private void initChatThread() {
        // A user with a username gets a thread keyed by it, otherwise an SMS channel thread on
        // their phone, titled by the phone when the display name is empty. After resolveThreadId,
        // an id other than -1 makes the stored thread replace the new one, and titles and display
        // name are filled only where the thread lacks them.
        Bundle args = getArguments();
        final UserDescriptor user = args.getParcelable(EXTRA_USER);

        if (null != user) {
            String chatTitle = user.getDisplayName();
            if (user.username != null) {
            	mThread = new ThreadDescriptor(user.username);            
            } else {
            	// if the user for some reason doesn't have a username - create a sms thread
            	Log.e(TAG, "The user has no ID- creating the Thread with default channel");
            	mThread = new ThreadDescriptor(MessageChannel.createSmsChannel(user.phone, false));
                if( chatTitle.length() == 0) {
                    chatTitle = user.phone;
                }
            }
            // load an existing thread
            DatabaseHelper.getInstance().resolveThreadId(mThread);
            final long threadId = mThread.getId();
            if (mThread.getId() != -1L) {
                mThread = DatabaseHelper.getInstance().loadThreadById(threadId);
            }

            // for a new thread, we want to set its chat and inbox title
            if(!mThread.hasChatTitle()){
                mThread.setChatTitle(chatTitle);
            }
            if(!mThread.hasInboxTitle()){
                mThread.setInboxTitle(chatTitle);
            }
            if(mThread.getDisplayName() == null) {
                mThread.setDisplayName(user.displayName);
            }
        }

        AppModel.currentChatThread = mThread;
    }
    
    /**
     * The type is stored as the enum constant's name and read back with InviteType.valueOf, so
     * both sides must use the same names.
     */
    private void addCheckboxItem(String title, InviteType type){
    	if (mButtonLayout == null)
    		return;
    	CustomCheckBox checkboxItem = new CustomCheckBox(getActivity());
    	checkboxItem.setTitle(title);
        checkboxItem.setBackgroundResource(R.color.white);

        if(type.compareTo(InviteType.PHONE) == 0) {
        	checkboxItem.setImage(R.drawable.sms_active);
            checkboxItem.setType(InviteType.PHONE.toString());
        }else {
        	checkboxItem.setImage(R.drawable.email_active);
            checkboxItem.setType(InviteType.EMAIL.toString());
        }
        	
    	//Set Listener
    	checkboxItem.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View view) {
  				// Radio-style selection: clear every checkbox, then check the tapped one and copy
  				// its title and type into the selection fields.
  				for(CustomCheckBox checkboxButton : mCheckboxButtons){
  					checkboxButton.setIsChecked(false);
  				}
  				
  				((CustomCheckBox)view).setIsChecked(true);
  				isChecked = true;
  				mPhoneOrAddress = ((CustomCheckBox)view).getTitle();
  				mType = InviteType.valueOf(((CustomCheckBox)view).getType());
  			}
  		});
    	
    	//Add to layout and collection
    	mCheckboxButtons.add(checkboxItem);
    	mButtonLayout.addView(checkboxItem);
    }
    
    @Override
  	public void onDetach(){
  		super.onDetach();
  		// initUI creates a new list when the view is built again.
  		mCheckboxButtons = null;
  	}
    
    private enum InviteType{
    	PHONE,
    	EMAIL
    }
}
