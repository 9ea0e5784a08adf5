/*
 * Downloads the picture of a parcelled picture message on the IntentService worker thread, writes
 * it to a new local image file and records that file URI on the message in the database. A request
 * is dropped when RemoteStorage reports its image URI as already downloading, and a failed
 * download deletes the file it created.
 */
package com.gallerex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.wrappers.PictureMessageWrapper;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.Logger;

import java.io.File;

public class MediaDownloadService extends IntentService {

	private static final String TAG = "MediaDownloadService";
	
	
	private static final String EXTRA_MESSAGE = "message";
	
	public MediaDownloadService() {
		super("MediaDownloadService");
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		
		MessageDescriptor message = intent.getParcelableExtra(EXTRA_MESSAGE);
		
		// Assumes the message wraps a PictureMessage; any other kind throws ClassCastException
		// here, outside the try block.
		PictureMessage internalMessage = (PictureMessage) message.getInternalMessage().getWrappedMessage();
		
		String imageUri = internalMessage.getImageUri();
		
		RemoteStorage storage = RemoteStorage.getInstance();
		

		if (storage.isDownloading(imageUri)) {
			
			Logger.d(TAG, "Already downloading " + imageUri); 
			return;
		}
		
		
		try {
			
			
			File imageFile = FileUtils.createImageFile();

			if (RemoteStorage.getInstance().getObject(imageUri, message.getMessageUuid(), imageFile)) {
				
				String fileURI = "file://" + imageFile.getAbsolutePath();
				
				// Asks the media scanner to index the new file so it shows up in the device
				// gallery.
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(imageFile));
				sendBroadcast(scanIntent);
				
				PictureMessageWrapper pictureMessageWrapper = (PictureMessageWrapper)message.getInternalMessage();
				pictureMessageWrapper.setPictureLocalUri(fileURI);
				
				DatabaseHelper.getInstance().updateMessageData(message);
			}
			else {
				
				Logger.e(TAG, "Failed to save image to: " + imageFile.getAbsolutePath());
				// Removes the file made by createImageFile so a failed download leaves no stray
				// image file behind.
				imageFile.delete();
			}

		} catch (Exception e) {

			Logger.e(TAG, e);

		}
	}
}
