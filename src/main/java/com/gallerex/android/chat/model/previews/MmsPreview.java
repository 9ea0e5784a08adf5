/*
 * Shows an MMS attachment as a chat row with its subject, its size in kilobytes and a download
 * button that reflects the attachment's download state. set() fills the texts from the attachment
 * and passes its state to setState(), which decides whether the size, button and failure icon are
 * shown and whether the button can be tapped. Tapping the button marks the model as pending,
 * updates the row at once and asks the chat service to download the attachment's message. The row
 * offers no share, forward or Facebook values, shows no action bar and does nothing on delete.
 */
package com.gallerex.android.chat.model.previews;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;

public class MmsPreview extends AbstractPreview<AttachmentDescriptor> implements View.OnClickListener{
	private static final String TAG = "MmsPreview";
	private TextView mSubject;
	private TextView mSize;
	private Button mDownloadButton;
	private ImageView mFailedIndicator;
	
	public MmsPreview(Context context) {
		super(context);
		// The layout is inflated into this view itself, so it must come before the findViewById
		// calls below or they would find nothing.
		LayoutInflater.from(context).inflate(R.layout.chat_preview_mms, this);
		mSubject = (TextView) findViewById(R.id.subject);
		mSize = (TextView) findViewById(R.id.size);
		mDownloadButton = (Button) findViewById(R.id.download_button);
		// Taps on the button reach this class's onClick, which tells them apart from other views
		// by reference.
		mDownloadButton.setOnClickListener(this);
		mFailedIndicator = (ImageView) findViewById(R.id.failed_indicator);
		setFocusable(true);
	}

	@Override
	public void transformToGroupMessage() {
	}
	
	@Override
	public void set(AttachmentDescriptor model, int position) {
		super.set(model, position);
		// A value of 120 from getSizeKb() is shown as "Size: 120kb".
		mSize.setText("Size: " + model.getSizeKb() + "kb");
		String subject = model.getTitle();
		// A null or empty title gives "MMS - no subject".
		mSubject.setText("MMS - " + ((subject == null || subject.length() == 0) ? "no subject" : subject));
		setState(model.getState());
	}

	private void setState(int state) {
		// Not downloaded and failed enable the button so the user can start or retry a download.
		// Pending and downloading disable it so a second tap cannot request another download. Any
		// other value leaves the size and button as they were.
		switch (state) {
		case AttachmentDescriptor.STATE_NOT_DOWNLOADED:
			mSize.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadButton.setEnabled(true);
			mDownloadButton.setText("DOWNLOAD");
			break;
		case AttachmentDescriptor.STATE_PENDING_DOWNLOAD:
			mSize.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadButton.setEnabled(false);
			mDownloadButton.setText("PENDING...");
			break;
		case AttachmentDescriptor.STATE_DOWNLOADING:
			mSize.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadButton.setEnabled(false);
			mDownloadButton.setText("DOWNLOADING...");
			break;
		case AttachmentDescriptor.STATE_DOWNLOAD_FAILED:
			mSize.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadButton.setEnabled(true);
			mDownloadButton.setText("DOWNLOAD");
			break;
		// A downloaded attachment hides both the size and the button; the failure icon is hidden
		// by the line after the switch.
		case AttachmentDescriptor.STATE_DOWNLOADED:
			mSize.setVisibility(View.GONE);
			mDownloadButton.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// This runs for every state, including unknown ones, so the indicator shows only for a
		// failed download.
		mFailedIndicator.setVisibility(state == AttachmentDescriptor.STATE_DOWNLOAD_FAILED ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		try {
			// The base class handles the click first, for any view, before the download button is
			// checked.
			super.onClick(v);
			if(v == mDownloadButton) {
				// The model is set to pending before the service call, so a later set() with the
				// same model shows pending instead of the old state.
				mModel.setState(AttachmentDescriptor.STATE_PENDING_DOWNLOAD);
				setState(AttachmentDescriptor.STATE_PENDING_DOWNLOAD);
				// If anything in this chain throws, the exception is only logged, and the model
				// and the button stay at pending.
				getChatFragment().getServiceActivity().getService().downloadMms(mModel.getMessage());
			}
		}catch(Exception e){
			Logger.e(TAG, e);
		}
	}
	
	private boolean validateNetworkState() {
		ConnectivityManager cm = InviApplication.getInstance().getConnectivityManager();
		NetworkInfo wifiNetwork =  cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiNetwork != null && wifiNetwork.isConnected()) {
            new AlertDialog.Builder(getContext()).setTitle("MMS over Wifi")
                    .setMessage("We currently don't support MMS download when Wifi is on. Please turn off Wifi and try again." + 
							"\nBare with us. We're doing our best to make it happen!")
							.setPositiveButton("Got it!", null).show();
			return false;
		}else {
			NetworkInfo networkState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(networkState == null || !networkState.isConnected()) {
				new AlertDialog.Builder(getContext()).setTitle("No Connectivity")
						.setMessage("Please make sure you have data connectivity")
						.setPositiveButton("Ok", null).show();
				return false;
			}else return true;
		}
	}
	
	@Override
	protected String getShareText() {
		return null;
	}
	
	@Override
	protected MessageDescriptor getForwardMessage() {
		return null;
	}
	
	@Override
	protected String getFacebookShareLink() {
		return null;
	}
	
	@Override
	protected String getFacebookShareMessage() {
		return null;
	}
	/**
	 * The action bar is never shown for an MMS row.
	 */
	@Override
	public boolean canShowActionBar() {
		return false;
	}
	
	@Override
	protected void onActionDelete() {
	}
}
