/*
 * Relays each progress callback to the UI layer by wrapping the two counts, together with the
 * identifier supplied at construction, in a progress descriptor and dispatching it as a broadcast.
 */
package com.gallerex.android.utils.io;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.model.descriptors.ProgressUpdateDescriptor;

public class UploadDownloadProgressListener implements OnProgressChangedListener{
	
	private String mId;
	
	public UploadDownloadProgressListener(String id) {
		mId = id;
	}
	
	@Override
	public void onProgressChanged(int bytesTransferred, int contentSize) {
		
		ProgressUpdateDescriptor progressDescriptor = new ProgressUpdateDescriptor(mId, bytesTransferred, contentSize);
		UIEvents.dispatchProgressUpdateBroadcast(progressDescriptor);
	}

}
