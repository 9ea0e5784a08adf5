/*
 * Shows a fixed layout for an attachment that cannot be previewed. Binding relies only on the base
 * class, no action bar is shown, the share and forward values are null, and delete does nothing.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;
import android.view.LayoutInflater;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class UnsupportedPreview extends AbstractPreview<AttachmentDescriptor> {
	private static final String TAG = "UnsupportedPreview";

	public UnsupportedPreview(Context context) {
		super(context);
		// Nothing is looked up after inflation, because the layout never changes with the model.
		LayoutInflater.from(context).inflate(R.layout.chat_preview_unsupported, this);
	}

	@Override
	public void transformToGroupMessage() {
		
	}
	
	@Override
	public void set(AttachmentDescriptor model, int position) {
		super.set(model, position);
	}
	
	@Override
	public boolean canShowActionBar() {
		return false;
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

	@Override
	protected void onActionDelete() {
	}
}
