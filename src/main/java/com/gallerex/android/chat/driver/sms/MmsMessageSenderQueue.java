/*
 * Sends an outgoing picture message as an MMS inside the connectivity window the base class opens.
 * It builds a send request to the channel's phone number and attaches the picture, scaled to the
 * MMS size limits and recompressed as JPEG. The request is encoded into PDU bytes and POSTed to
 * the MMSC, through the APN proxy when one is set. Success marks the message SENT. A missing
 * image, a failed encode, a second failed POST or no MMS network all go to
 * markMessageAsSendFailed.
 */
package com.gallerex.android.chat.driver.sms;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.driver.sms.mms.APN;
import com.gallerex.android.chat.driver.sms.mms.EncodedStringValue;
import com.gallerex.android.chat.driver.sms.mms.HttpUtils;
import com.gallerex.android.chat.driver.sms.mms.MmsConfig;
import com.gallerex.android.chat.driver.sms.mms.PduBody;
import com.gallerex.android.chat.driver.sms.mms.PduComposer;
import com.gallerex.android.chat.driver.sms.mms.PduPart;
import com.gallerex.android.chat.driver.sms.mms.SendReq;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.model.descriptors.wrappers.PictureMessageWrapper;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.DeviceUtils;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MmsMessageSenderQueue extends BaseMmsMessageQueue {
	
	private static final String TAG = "MmsMessageSenderQueue";
	/**
	 * Expiry in seconds: 7 × 24 × 60 × 60 = 604800, one week.
	 */
	private static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 60 * 60;
	private static final int DEFAULT_PRIORITY = 129;

	public MmsMessageSenderQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, messageDriver);
	}

	@Override
	protected boolean onNoMmsNetworkAvailable(MessageDescriptor messageDescriptor) {
		// Sends the no-network case through the same failure handling as a failed send.
		return markMessageAsSendFailed(messageDescriptor);
	}

	@Override
	protected void onPreProcessMessage(MessageDescriptor messageDescriptor) {
		// Check if we should ask user to make us the default messaging application
		if (DeviceUtils.hasKitKat() && !DeviceUtils.isDefaultTextingApp(InviApplication.getInstance())) {
			// Runs before the APN check in processItem, so the prompt can appear even when no MMS
			// network is available.
			IntentUtils.askForDefaultTextingApp(InviApplication.getInstance());
		}
	}

	@Override
	protected boolean onProcessMessage(MessageDescriptor messageDescriptor) throws Exception {
		boolean result = false;

		// Create MMS request
		SendReq request = new SendReq();

		// Set recipient address
		String recipients = messageDescriptor.getMessageChannel().getPhoneNumber();
		// Only the first extracted address is used, so the MMS has one recipient; if none is
		// extracted, the request gets no To address.
		EncodedStringValue[] encodedRecipients = EncodedStringValue.extract(recipients);
		if (encodedRecipients != null && encodedRecipients.length > 0) {
			request.addTo(encodedRecipients[0]);
		}

		// Create MMS image body
		PduBody pduBody = new PduBody();
		PduPart part = new PduPart();

		try {
			// Set image
			byte[] imageData = getImageData(messageDescriptor);
			if (imageData == null) {
				// if we couldn't get image data, fail the MMS, otherwise it will be sent with no image
				return markMessageAsSendFailed(messageDescriptor);
			}

			part.setName("Image");
			part.setContentType("image/jpg");
			part.setData(imageData);

			// Add image
			pduBody.addPart(part);

			// Set the pdu body
			request.setBody(pduBody);

			// Set time of sending to the current time
			long sendTime = System.currentTimeMillis() / 1000;
			// The PDU date is in whole seconds, hence the millisecond clock is divided by 1000.
			request.setDate(sendTime);

			// Set expiration time
			request.setExpiry(DEFAULT_EXPIRY_TIME);

			// Set priority
			request.setPriority(DEFAULT_PRIORITY);

			// Construct MMS message bytes
			PduComposer composer = new PduComposer(getContext(), request);
			byte[] data = composer.make();

			// Send the request
			APN mmsApn = AppModel.mmsApn;

			// Route requests only log their results; the POST is tried whether or not they
			// succeeded.
			boolean established = NetworkUtils.requestMobileConnectionForAddress(mmsApn.mmsc);
			Logger.i(TAG, "Route to MMSC established=" + established);

			boolean usingProxy = !TextUtils.isEmpty(mmsApn.proxy);
			if (usingProxy) {
				established = NetworkUtils.requestMobileConnectionForAddress(mmsApn.proxy);
				Logger.i(TAG, "Route to MMS Proxy established=" + established);
			} else {
				Logger.i(TAG, "No MMS proxy defined in APN");
			}
			
			String url = mmsApn.mmsc;
			String proxy = mmsApn.proxy;
			int port = mmsApn.port;

			// method 1: POST
			try {
				HttpUtils.httpConnection(getContext(), 4444L, url, data,
						1, usingProxy, proxy, port);
			} catch (IOException e) {
				// Retry once on I/O failure
				HttpUtils.httpConnection(getContext(), 4444L, url, data,
						1, usingProxy, proxy, port);
			}

			// Reached only when one of the two POST attempts returns without throwing; a second
			// IOException jumps to the catch below.
			updateMessageDeliveryStatus(messageDescriptor, MessageDeliveryStatus.SENT);
			result = true;
		} catch (Exception e) {
			Logger.e(TAG, e);
			// Failures here do not reach processItem; the message is marked failed directly.
			result = markMessageAsSendFailed(messageDescriptor); 
		}

		return result;
	}

	/**
	 * Returns JPEG bytes at quality 75 from a bitmap scaled to MmsConfig's maximum width and
	 * height, or null if the image cannot be opened. The local file uri is preferred over the
	 * message's image uri.
	 */
	private byte[] getImageData(MessageDescriptor messageDescriptor) {
		PictureMessageWrapper wrapper = (PictureMessageWrapper) messageDescriptor.getWrapper();
		byte[] result = null;
		String uri = wrapper.getLocalFileUri();
		// A picture chosen on this phone has only its image uri, as BaseInviMessageQueue reads it
		if (uri == null) {
			uri = messageDescriptor.asPictureMessage().getImageUri();
		}
		
		Logger.d(TAG, "Going to create preview for: " + uri);
		Bitmap bitmap = BitmapUtils.createScaledBitmap(uri, MmsConfig.getMaxImageWidth(), MmsConfig.getMaxImageHeight());

		if (bitmap == null) {
			Logger.w(TAG, "Failed to open/download image");
			return null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			result = baos.toByteArray();
		}
		return result;
	}

}
