package com.gallerex.android.chat.driver.invi;

import android.util.Log;

import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.images.UriHelper;

import java.io.File;
import java.util.List;

/**
 * Downloads the media of received messages and saves the local file locations. Returning false
 * leaves the message for another attempt, with exponential backoff enabled.
 */
public class MessageMediaDownloadQueue extends BaseInviMessageQueue {
    private static final String TAG = "MessageMediaDownloadQueue";
    private static final String FILE_PREFIX = "file://";

    public MessageMediaDownloadQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, messageDriver);
        setStartExponentialBackoffOnFailure(true);
    }

    @Override
    protected boolean processItem(MessageDescriptor item) throws Exception {
        boolean downloadOk = false;
        MessageDescriptor.MessageType messageType = item.getType();
        switch (messageType) {
            case PICTURE:
                downloadOk = downloadPhoto(item);
                break;

            case TEXT:
                downloadOk = downloadAttachments(item);
                break;

            // Message types without media need no download and count as done.
            default:
                // For the rest of the types, we do not have anything to do
                downloadOk = true;
                break;
        }
        // Return 'true' if the download succeeded
        return downloadOk;
    }

    @Override
    protected void onItemProcessedSuccessfully(MessageDescriptor message) {
        clearDownloadFlagAndNotifyUI(message);
        if (message.getType() == MessageDescriptor.MessageType.PICTURE) {
            // noop
        }
    }

    /**
     * Downloads all the message's attachments, and updates all related structures, as well as the local DB.
     *
     * @param message A message that contains attachments
     * @return true if all attachments were successfully downloaded and saved locally,
     *         false in all other cases.
     * @throws java.lang.Exception if something typically irrecoverable is encountered, an exception may be thrown
     *         and the operation will be failed.
     */
    private boolean downloadAttachments(MessageDescriptor message) throws Exception {
        // result stays false on every early return, so only a full pass through the attachments
        // reports success.
        boolean result = false;
        List<Attachment> attachments = message.getAttachments();
        UriHelper uriHelper = UriHelper.getInstance();

        // A message with no attachments skips the loop and succeeds at once.
        int numAttachments = attachments.size();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        for (int n = 0; n < numAttachments; ++n) {
            if (!NetworkStateManager.getInstance().isConnected()) {
                // If network is down, stop trying..
                return result;
            }

            Attachment attachment = attachments.get(n);
            // An attachment with no server URI is skipped and does not fail the message.
            if (!attachment.hasServerUri()) {
                Logger.w(TAG, "Attachment without a server uri!");
                // Attachment cannot be downloaded
                continue;
            }
            String serverUri = attachment.getServerUri();
            File cachedAttachmentFile = uriHelper.getCacheFileForUri(serverUri);
            boolean downloaded = RemoteStorage.getInstance().getObject(serverUri, null, cachedAttachmentFile);
            if (!downloaded) {
                // Just return - this will be handled later
                return result;
            }
            // Its important to prefix the path with file:// so android would understand its a local file
            Attachment updatedAttachment = MessageFactory.updateAttachmentLocalUri(attachment, FILE_PREFIX + cachedAttachmentFile.getAbsolutePath());
            // Now, save the new attachment to DB
            message.setAttachment(n, updatedAttachment);
            // The message is saved after each attachment, so attachments finished before a later
            // failure keep their local URIs in the DB.
            dbHelper.saveMessage(message);
        }

        return (result = true);
    }

    private boolean downloadPhoto(MessageDescriptor message) throws Exception {
        UriHelper uriHelper = UriHelper.getInstance();
        PictureMessage pictureMessage = message.asPictureMessage();

        // Update local image path
        String pictureUri = pictureMessage.getImageUri();
        // A new empty file is created for every attempt.
        File file = FileUtils.createEmptyImageFile();
        boolean downloadedSuccessfully = uriHelper.downloadAndSaveImage(pictureUri, file);
        if (downloadedSuccessfully) {
            Log.d(TAG, "Saving image file to path " + file.getAbsolutePath());
            message.asPictureMessage().setImageLocalUri(file.getAbsolutePath());
            // The DB gets the local path before the file is copied to the album. If the album step
            // throws, the message still points at the downloaded file.
            DatabaseHelper.getInstance().updateMessageData(message);
            FileUtils.storeInInviAlbum(file);
        }
        return downloadedSuccessfully;
    }

}
