/*
 * Fetches MMS content for a received message whose download is pending. It sends an HTTP GET to
 * its first attachment's server uri, through the APN proxy when one is set, and parses the reply
 * as a retrieve confirmation PDU. Each text or JPEG part becomes a new message that is saved and
 * broadcast. After all parts are handled, the pending flag is cleared and stored and an attachment
 * state event is sent. With no MMS network the item fails without changes, and onItemProcessFailed
 * sends a separate state event.
 */
package com.gallerex.android.chat.driver.sms;

import android.text.TextUtils;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.chat.driver.sms.mms.APN;
import com.gallerex.android.chat.driver.sms.mms.HttpUtils;
import com.gallerex.android.chat.driver.sms.mms.MmsException;
import com.gallerex.android.chat.driver.sms.mms.PduBody;
import com.gallerex.android.chat.driver.sms.mms.PduParser;
import com.gallerex.android.chat.driver.sms.mms.PduPart;
import com.gallerex.android.chat.driver.sms.mms.RetrieveConf;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.model.previews.PreviewMaker;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NetworkUtils;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.images.cache.BitmapFileCache;
import com.gallerex.android.utils.images.cache.Cache;
import com.gallerex.android.utils.io.IOUtils;

import java.io.File;
import java.util.List;

/**
 * Downloads MMS content for incoming messages with FLAG_PENDING_DOWNLOAD set. Each text or JPEG part becomes its
 * own saved and broadcast message.
 */
public class MmsMediaDownloadQueue extends BaseMmsMessageQueue {
	
	private static final String TAG = "MmsMediaDownloadQueue";
	

	public MmsMediaDownloadQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, messageDriver);
	}

	@Override
	protected boolean onNoMmsNetworkAvailable(MessageDescriptor messageDescriptor) {
		// Returning false reports the item as failed; nothing on the message is changed.
		return false;
	}

	@Override
	protected boolean onProcessMessage(MessageDescriptor messageDescriptor) throws Exception {
		// Not null here, because the base class calls onProcessMessage only after checking the APN
		// and its MMSC.
		APN mmsApn = AppModel.mmsApn;
		
		List<Attachment> attachments = messageDescriptor.getAttachments();
		if (attachments != null) {
			// A message without the flag is counted as processed with no download and a warning in
			// the log.
			if (!messageDescriptor.isFlagSet(MessageDescriptor.FLAG_PENDING_DOWNLOAD)) {
				Logger.w(TAG, "Received message " + messageDescriptor.getMessageUuid() + " but pending download flag is clear");
				return true;
			} else {
				String lookupKey = AttachmentDescriptor.getLookupKey(messageDescriptor, 0);
				UIEvents.dispatchAttachmentStateChanged(lookupKey, 2);
				// Only the first attachment is used; its server uri is where the MMS content is
				// fetched from.
				Attachment attachment = attachments.get(0);
				String location = attachment.getServerUri();
				
				boolean useProxy = !TextUtils.isEmpty(mmsApn.proxy);
				
				// The result is only logged; the download is attempted either way.
				boolean established = NetworkUtils.requestMobileConnectionForAddress(location);
				if (established) {
					Logger.i(TAG, "Mobile connection to " + location + " established successfully!");
				} else {
					Logger.e(TAG, "Mobile connection to " + location + " could not be established");
				}
				
				// method 2: GET
				byte[] response = HttpUtils.httpConnection(getContext(), 
						-1L, 
						location, 
						null, 
						2,
						useProxy, 
						mmsApn.proxy,
						mmsApn.port);
				
				// A reply that parses to another PDU type fails the cast, and a null parse throws.
				// Either exception reaches processItem's catch, so the item fails and the pending
				// flag stays set.
				RetrieveConf retrieveConf = (RetrieveConf) new PduParser(response).parse();
				if (retrieveConf == null) {
					throw new MmsException("Invalid M-Retrieve.conf PDU.");
				}
				
				PduBody mmsBody = retrieveConf.getBody();
				int partsCount = mmsBody.getPartsNum();
				for (int i = 0; i < partsCount; i++) {
					PduPart part = mmsBody.getPart(i);
					
					String type = part.getContentTypeString();
					// Parts of other content types give null and are skipped. One MMS can
					// therefore yield several messages, one per text or JPEG part.
					MessageDescriptor message = createMessageFromPduPart(messageDescriptor.getSenderUsername(),
							messageDescriptor.getMessageChannel(), type, part.getData());
					
					if (message != null) {
						// FLAG_DO_NOT_MIRROR marks messages built from downloaded parts.
						// SmsIncomingMessageQueue skips such messages when mirroring to the native
						// inbox.
						message.setFlag(MessageDescriptor.FLAG_DO_NOT_MIRROR);
						// Each new message copies the original's time, address and sender name, so
						// it shows up as part of the same incoming MMS.
						message.setCreationTime(messageDescriptor.getCreationTime());
						message.setDeliveryStatus(MessageDeliveryStatus.RECEIVED);
						message.setIncomingMessageAddress(messageDescriptor.getIncomingMessageAddress());
						message.setSenderDisplayName(messageDescriptor.getSenderDisplayName());
						DatabaseHelper.getInstance().saveMessage(message, false);
						UIEvents.dispatchMessageReceivedBroadcast(message);
					}
				}
				
				//Message processed successfully remove corresponding flag
				messageDescriptor.clearFlag(MessageDescriptor.FLAG_PENDING_DOWNLOAD);
				
				// Stores the cleared flag so this message is not downloaded again.
				DatabaseHelper.getInstance().updateMessageFlags(messageDescriptor);
				UIEvents.dispatchAttachmentStateChanged(lookupKey, 3);
			}
		}

		return true;
	}

	/**
	 * Builds one message from a PDU part. Text is decoded with the platform default charset. JPEG
	 * data is written to a new image file, copied into the cache file for that file's uri, and
	 * given a preview. Any exception is logged and yields null, so one bad part does not stop the
	 * rest.
	 */
	private MessageDescriptor createMessageFromPduPart(String senderUsername, MessageChannel messageChannel, String type, byte[] data) {
		MessageDescriptor message = null;
		try {
			if ("text/plain".equals(type)) {
				String content = new String(data);
				message = MessageFactory.newTextMessage(senderUsername, content, messageChannel);
			} else if ("image/jpeg".equals(type) || "image/jpg".equals(type)) {
				File imgFile = FileUtils.createImageFile(data);
				String uri = FileUtils.getFileUri(imgFile);
				BitmapFileCache.FileCacheEntry entry = Cache.fileCache.getPreviewCacheEntry(uri);
				File cacheFile = UriHelper.getInstance().getCacheFileForUri(uri);
				IOUtils.copy(imgFile, cacheFile);
				PreviewMaker.getInstance().createPreview(uri, entry.getFile());
				message = MessageFactory.newPictureMessage(uri, senderUsername, messageChannel);
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
		return message;
	}
	
	/**
	 * If a picture message cannot be downloaded we need to send the listener an event
	 * that the loading was not successful
	 */
	@Override
	protected void onItemProcessFailed(MessageDescriptor messageDescriptor) {
		// Uses the same key as onProcessMessage, the first attachment's, so the UI entry that got
		// the earlier state event also gets this failure event.
		String lookupKey = AttachmentDescriptor.getLookupKey(messageDescriptor, 0);			
		UIEvents.dispatchAttachmentStateChanged(lookupKey, 4);

	}


}
