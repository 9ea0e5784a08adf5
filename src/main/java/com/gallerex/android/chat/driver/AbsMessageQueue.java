/*
 * Base for queues that send chat messages, giving subclasses helpers to upload attachments and
 * photos, record delivery status and clear pending flags. When built with offline support it
 * listens for network changes, pausing on disconnect and resuming on reconnect. Upload helpers act
 * only when the pending-upload flag is set, save progress through DatabaseHelper and mark the
 * message SEND_FAILED when a step fails. A false return with no status change means connectivity
 * was lost, leaving the message ready to retry. Every status update is sent to the UI, and written
 * to the database when the status changed.
 */
package com.gallerex.android.chat.driver;

import android.content.Context;
import android.graphics.Bitmap;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.control.network.NetworkStateManager.NetworkState;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.wrappers.PictureMessageWrapper;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.storage.RemoteStorage.StoreObjectResult;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.concurrent.ConsumerQueue;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.io.IOUtils;

import java.io.File;
import java.util.List;

abstract public class AbsMessageQueue extends ConsumerQueue<MessageDescriptor> implements NetworkStateManager.INetworkStateListener
{
	/**
	 * Bit flags on the message: upload set means content is not yet stored remotely; download is
	 * cleared in clearDownloadFlagAndNotifyUI.
	 */
	private static final int PENDING_UPLOAD_FLAG = 1;
	private static final int PENDING_DOWNLOAD_FLAG = 2;
	
	/**
	 * Without offline support no listener is added, so network changes never pause this queue.
	 */
	public AbsMessageQueue(int queueSize, boolean supportsOfflineSupport)
	{
		super(queueSize);
		
		if(supportsOfflineSupport)
		{
			NetworkStateManager.getInstance().addListener(this);
		}
	}
	
	
	public Context getContext()
	{
		return InviApplication.getInstance();
	}

	@Override
	protected void onItemProcessedSuccessfully(MessageDescriptor res)
	{
	}

	@Override
	protected void onItemProcessFailed(MessageDescriptor res)
	{
	}
	
	@Override
	public void onNetworkStateChanged(NetworkState state)
	{
		// Only CONNECTED and NOT_CONNECTED act; any other state leaves the queue as it is.
		if(state == NetworkState.CONNECTED)
		{
			if(isPaused())
			{
				this.resume();
			}
		}
		else if(state == NetworkState.NOT_CONNECTED)
		{
			if(!isPaused())
			{
				this.pause();
			}
		}
	}
	
	
	protected void updateMessageDeliveryStatus(MessageDescriptor message, MessageDeliveryStatus status)
	{
		// Non-serializable messages are neither persisted nor broadcast.
		if(!message.getInternalMessage().isSerializable())
		{
			return;
		}
		
		String messageUuid = message.getMessageUuid();
		// The database is written only on a real change, but the broadcast below goes out every
		// call, so repeating a status still notifies the UI.
		if(message.getDeliveryStatus() != status)
		{
			message.setDeliveryStatus(status);
			boolean dbResult = DatabaseHelper.getInstance().updateDeliveryStatus(message);
			Logger.d(getClass().getName(), "Message " + messageUuid + 
					" status changed to: " + status + ". DB update successful=" + dbResult);
		}
		UIEvents.dispatchMessageStatusChangedBroadcast(messageUuid, status);
	}
	
	/**
	 * Returns false when connectivity drops mid-loop or an upload fails, leaving the upload flag set.
	 * Attachments that already have a server URI are skipped, so a rerun continues where it
	 * stopped.
	 */
	public boolean uploadAttachments(MessageDescriptor message) throws Exception
	{
		boolean res = true;
		
		// With no flag set this logs and returns true without uploading anything.
		if (!message.isFlagSet(PENDING_UPLOAD_FLAG))
		{
			Logger.w(getClass().getName(), "Attachment upload requested for message " + message.getMessageUuid() + 
					". But no pending upload flag is set");
		}
		else
		{
			List<Attachment> attachments = message.getAttachments();
			int attachmentsCount = 0;
			if (attachments != null)
			{
				attachmentsCount = attachments.size();
			}
			
			if (attachmentsCount > 0)
			{
				UriHelper uriHelper = UriHelper.getInstance();
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				
				for (int i = 0; i < attachmentsCount; i++)
				{
					// Checked before each attachment; unlike an upload failure, this exit leaves
					// the delivery status untouched.
					if(!NetworkStateManager.getInstance().isConnected())
					{
						return false;
					}
					Attachment attachment = attachments.get(i);
					if (!attachment.hasServerUri())
					{
						String localUri = attachment.getLocalUri();
						// A fresh server URI per attempt, so a failed attempt's URI is not reused.
						String serverUri = UriHelper.newAttachmentUri();
						
						// The upload reads the cached copy; a missing or zero-length file is
						// refilled from the local URI's stream.
						File uploadFile = uriHelper.getCacheFileForUri(attachment.getLocalUri());
						if (!uploadFile.exists() || uploadFile.length() == 0)
						{
							//File is missing or empty in the cache directory, copy it again
							IOUtils.copy(uriHelper.getInputStreamForUri(localUri), uploadFile);
						}
						
						// The base is left out of the path the request is signed with.
						StoreObjectResult result = RemoteStorage.getInstance().putObject(serverUri, attachment.getMimeType(), uploadFile,
								"https://messages-api.chatapp.example", null);
						if (result.successful())
						{
							// Saving after each success keeps finished attachments' server URIs
							// even if a later one fails.
							Attachment newAttachment = MessageFactory.updateAttachmentServerUri(attachment, serverUri);
							message.setAttachment(i, newAttachment);
							dbHelper.saveMessage(message);
						}
						else
						{
							Logger.e(getClass().getName(), "Failed to upload attachment: " + serverUri);
							// Returns false after marking the message SEND_FAILED.
							return markMessageAsSendFailed(message);
						}
					}
				}
				
				// Reached only when every attachment has a server URI.
				clearUploadFlagAndSave(message);
			}
			else
			{
				// With no attachments the flag is cleared at once and true returned.
				clearUploadFlagAndSave(message);
			}
		}
			
		return res;
	}
	
	protected boolean clearUploadFlagAndSave(MessageDescriptor message)
	{
		message.clearFlag(PENDING_UPLOAD_FLAG);
		DatabaseHelper.getInstance().saveMessage(message);
		return true;
	}
	
	protected void clearDownloadFlagAndNotifyUI(MessageDescriptor message)
	{
		message.clearFlag(PENDING_DOWNLOAD_FLAG);
		DatabaseHelper.getInstance().updateMessageFlags(message);
		
		UIEvents.dispatchMessageReceivedBroadcast(message);
	}
	
	public boolean uploadPhoto(MessageDescriptor message)
	{
		boolean res = true;
		if (!message.isFlagSet(PENDING_UPLOAD_FLAG))
		{
			Logger.w(getClass().getName(), "Photo upload requested for message " + message.getMessageUuid() + 
					". But no pending upload flag is set");
		}
		else
		{
			// Resets to NOT_SENT first, so a message that failed earlier shows as pending while
			// retrying.
			updateMessageDeliveryStatus(message, MessageDeliveryStatus.NOT_SENT);
			
			RemoteStorage remoteStorage = RemoteStorage.getInstance();
			UriHelper uriHelper = UriHelper.getInstance();
			PictureMessage pictureMessage = message.asPictureMessage();
			
			final String imageLocalUri = pictureMessage.getImageLocalUri(); 
			// Scales the image to fit within 800 by 800; null means it could not be opened.
			Bitmap image = BitmapUtils.createConstrainedBitmap(imageLocalUri, 800, 800);
			
			if (image == null)
			{
				Logger.w(getClass().getName(), "Failed to open/download image");
				res = markMessageAsSendFailed(message);
			}
			else
			{
				File localImageFile = uriHelper.getCacheFileForUri(imageLocalUri);
				// The scaled image is written to the local URI's cache file, which is what gets
				// uploaded.
				boolean saveResult = FileUtils.saveImage(localImageFile, image, true);
				
				if(!saveResult)
				{
					Logger.e(getClass().getName(), "Failed to save image");
					res = markMessageAsSendFailed(message);
				}
				else
				{
					// Returns false with the status left at NOT_SENT and the flag still set, so it
					// can be retried.
					if(!NetworkStateManager.getInstance().isConnected())
					{
						return false;
					}
					StoreObjectResult uploadResult = remoteStorage.putPhoto(pictureMessage.getImageUri(), localImageFile, "", null);
					if (!uploadResult.successful())
					{
						Logger.e(getClass().getName(), "Failed to upload image: " + pictureMessage.getImageUri());
						res = markMessageAsSendFailed(message);
					}
					else
					{
						((PictureMessageWrapper)message.getInternalMessage()).setPictureWebUri(uploadResult.getPhotoWebUri());
						// The web URI is set before clearing the flag, so the saved record
						// includes it.
						res = clearUploadFlagAndSave(message);
					}
				}
			}
		}
		
		
		return res;
		

	}
	
	/**
	 * Always returns false so callers can return its result as their own failure value.
	 */
	public boolean markMessageAsSendFailed(MessageDescriptor message)
	{
		updateMessageDeliveryStatus(message, MessageDeliveryStatus.SEND_FAILED);
		return false;
	}
}
