/*
 * Shared sending logic for the chat message queues. sendMessage builds one HTTP request per
 * message type, signs it with the current auth token and username, executes it, and counts a
 * result code from 200 to 399 as success. Pictures first go through a three-request flow: the
 * image is scaled so its long side is at most 800 pixels when needed, an upload location is
 * requested, the file is uploaded, and then a message pointing at the returned read location is
 * posted. When the final response carries an id, it is stored as the message's external id.
 * Delivery status changes are written to the database and broadcast only for serializable
 * messages.
 */
package com.gallerex.android.chat.driver.invi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.chat.driver.AbsMessageQueue;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.wrappers.PictureMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.PresenceMessageWrapper;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.JSON.messages.PresenceMessage;
import com.gallerex.android.utils.Logger;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Subclasses supply processItem. This class keeps the driver whose request factory builds every
 * request that sendMessage makes.
 */
public abstract class BaseInviMessageQueue extends AbsMessageQueue implements NetworkStateManager.INetworkStateListener {
    protected InviMessageDriver mMessageDriver;
    public BaseInviMessageQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, true);
        this.mMessageDriver = messageDriver;
    }
    
    protected InviMessageDriver getMessageDriver() {
        return mMessageDriver;
    }
    
    @Override
    protected void updateMessageDeliveryStatus(
            MessageDescriptor message,
            MessageDescriptor.MessageDeliveryStatus status) {
        // Non-serializable messages skip the status change, the database write and the broadcast
        // entirely.
        if (message.getInternalMessage().isSerializable()) {
            String messageUuid = message.getMessageUuid();
            message.setDeliveryStatus(status);
            boolean messageSaved = DatabaseHelper.getInstance().updateDeliveryStatus(message);
            Logger.d(getClass().getName(), "Message " + messageUuid + 
                    " status changed to: " + status +
                    ". DB update successful=" + messageSaved);
            // The broadcast is sent whatever the result of the database update; that result is
            // only logged.
            UIEvents.dispatchMessageStatusChangedBroadcast(messageUuid, status);
        }
    }

    @Override
    public boolean markMessageAsSendFailed(MessageDescriptor message) {
        // Records SEND_FAILED through the path above and always returns false.
        updateMessageDeliveryStatus(message, MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
        return false;
    }

    /**
     * Returns true only when a request was built, executed successfully and answered with a code
     * from 200 to 399. A picture whose file is missing, cannot be resized, or fails an upload step
     * leaves the request null, so the result is false and no final post is made.
     */
    protected boolean sendMessage(MessageDescriptor message) throws Exception {
        ServerRequestFactory.ServerHttpRequest serverRequest = null;
        boolean isGroup = false;
        MessageChannel messageChannel = message.getMessageChannel();
        // isGroup chooses between the groups and users paths only for TEXT, PICTURE and PRESENCE.
        // The read receipts pick their path by message type, and every other type uses the users
        // path.
        if(messageChannel != null && messageChannel.isGroupChatChannel())
            isGroup = true;
        switch (message.getType()) {
            case TEXT:{
                    String uri = StringUtils.EMPTY;
                    if(isGroup)
                        uri = String.format("https://messages-api.chatapp.example/v3/groups/%s/messages", 
                                messageChannel.getNormalizedAddress());
                    else
                        uri = String.format("https://messages-api.chatapp.example/v3/users/%s/messages", 
                                messageChannel.getNormalizedAddress());
                    serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(uri, message.getJSONContent());
            }
            break;
            
            case PICTURE:
                PictureMessageWrapper pm = (PictureMessageWrapper)message.getInternalMessage();
                String imageLocalUri = pm.getWrappedMessage().getImageLocalUri();
                if (StringUtils.isBlank(imageLocalUri)) {
                    // Take synced image if no local one is provided
                    imageLocalUri = pm.getWrappedMessage().getImageUri();
                }
                
                boolean isContentUri = false;
                if (StringUtils.startsWithIgnoreCase(imageLocalUri, "content:")) {
                    isContentUri = true;
                } 
                
                imageLocalUri = imageLocalUri.replace("file://", StringUtils.EMPTY);
                
                File photoFile = isContentUri ? null : 
                    new File(imageLocalUri);
                
                // Only plain files are checked for existence; a content URI goes on to be read. A
                // missing file leaves serverRequest null.
                if (isContentUri || (null != photoFile && photoFile.exists())) {
                    // Photo has to be uploaded to server
                    // Step 1 - get location to upload attachment
                    // Step 2 - upload attachment
                    // Step 3 - construct JSONObject in the "read" attribute returned by the UploadInfoResponse
                    // and sent it as a PictureMessage
                    File fileNew = null;
                    Bitmap bitmap = null;
                    boolean isPortrait = false;
                    boolean isFlipped = false;
                    InviApplication context = InviApplication.getInstance();
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;                          // only read the image bounds
                        if (isContentUri) {
                            InputStream inputStream = null;
                            try {
                                inputStream = getContext().getContentResolver().openInputStream(Uri.parse(imageLocalUri));
                                // With inJustDecodeBounds set, only outWidth and outHeight are
                                // filled, and no bitmap is allocated.
                                BitmapFactory.decodeStream(inputStream, null, options);
                            } finally {
                                if (null != inputStream) {
                                    inputStream.close();
                                }
                            }
                        } else {
                            BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                            
                            // Rotation is read only for files, so a content URI is never treated
                            // as flipped.
                            float f = BitmapUtils.getImageRotation(Uri.parse("file://" + photoFile.getAbsolutePath()));
                            if (f == 90.0f || f == 270.0f) {
                                // Rotated image: width and height are swapped
                                isFlipped = true;
                            }
                        }
                        
                        // Example: a 4000x3000 image with 90 degree rotation gives width 3000 and
                        // height 4000, so it counts as portrait. A square image stays landscape
                        // because height must be strictly greater than width.
                        int width = isFlipped ? options.outHeight : options.outWidth;
                        int height = isFlipped ? options.outWidth : options.outHeight;
                        if (height > width) {
                            isPortrait = true;
                        }
                        // resize to max
                        int max = 800;
                        // If both sides of a file are at most 800, the existing file is used
                        // without re-encoding.
                        if (!isContentUri && width <= max && height <= max) {
                            fileNew = photoFile;
                        } else if (width > 0 && height > 0) {
                            // Only the long side is capped at 800, and the other side is scaled by
                            // the same factor and truncated. Example: 1600x1200 has factor 2.0 and
                            // becomes 800x600. 1000x3000 takes the second branch with factor 3.75
                            // and becomes 266x800. A small content image matches neither branch
                            // and keeps its size.
                            if (width > height && width > max) {
                                double factor = width / (double)max;
                                width = max;
                                height = (int)(height / factor);
                            } else if (height > max) {
                                double factor = height / (double)max;
                                height = max;
                                width = (int)(width / factor);
                            }
                            // The re-encoded copy goes to external storage under a name built from
                            // the current time in milliseconds.
                            fileNew = new File(Environment.getExternalStorageDirectory()+ File.separator
                                    + System.currentTimeMillis() + ".jpg");
                            fileNew.createNewFile();
                            RequestCreator c;
                           
                            
                            if (isContentUri) {
                                c = InviPicasso.get().load(Uri.parse(imageLocalUri));
                            } else {
                                c = InviPicasso.get().load(photoFile);
                            }
                            
                            // skipMemoryCache avoids reusing a cached bitmap. resize with
                            // centerCrop yields exactly width x height, and get() loads
                            // synchronously on the calling thread.
                            bitmap = c.skipMemoryCache().resize(width, height).centerCrop().get();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Encoded as JPEG at quality 100, matching the image/jpeg type used by
                            // the upload steps.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            FileOutputStream fos = new FileOutputStream(fileNew);
                            fos.write(bitmapdata);
                            fos.close();

                        }

                    } catch (IOException e) {
                        // Only IOException is handled here. A copy made for this send is deleted,
                        // but the original file never is, since fileNew may be the original.
                        e.printStackTrace();
                        if (null != fileNew && fileNew != photoFile) {
                            fileNew.delete();
                        }
                        fileNew = null;
                    }
                    // No usable file ends the picture case with a null request, so sendMessage
                    // returns false.
                    if (null == fileNew || !fileNew.exists()) {
                        serverRequest = null;
                        break;
                    }
                    // From here on, photoFile is the file actually uploaded: either the original
                    // or the resized copy.
                    photoFile = fileNew;
                    ServerRequestFactory.ServerHttpRequest uploadInfoRequest;
                	if(isGroup){
                    	String uri = String.format("https://messages-api.chatapp.example/v3/groups/%s/attachments/new", messageChannel.getNormalizedAddress());
                    	uri += "?type=image%%2Fjpeg&md5=%s";
                    	uploadInfoRequest = getMessageDriver().getServerRequestFactory().newGetRequest(uri);
                    }
                    else{
	                    String uri = String.format("https://messages-api.chatapp.example/v3/users/%s/attachments/new", messageChannel.getNormalizedAddress());
	                    uri += "?type=image%%2Fjpeg&md5=%s";
	                    uploadInfoRequest = getMessageDriver().getServerRequestFactory().newGetRequest(uri);
                    }
                    uploadInfoRequest.setBaseUri("https://messages-api.chatapp.example");
                    // The upload-info request is given the file to sign with and then sign() is
                    // called. Unlike the final request, it is not passed AppModel.authToken and
                    // AppModel.username.
                    uploadInfoRequest.signWithMD5FromFile(photoFile);
                    uploadInfoRequest.sign();
                    
                    // Step 1: a failed execution, a result code outside 200 to 399, or a response
                    // lacking a non-empty upload or read field leaves serverRequest null. A
                    // response that is not valid JSON throws out of sendMessage.
                    boolean success = uploadInfoRequest.execute();
                    if(success) {
                        int responseCode = uploadInfoRequest.getResultCode();
                        if(responseCode >= 200 && responseCode < 400) { // Process response here
                            JSONObject obj = new JSONObject(uploadInfoRequest.getResponse());
                            
                            if (null != obj && !obj.optString("upload", "").isEmpty() && !obj.optString("read", "").isEmpty()) {
                                // Step 2 - upload attachment
                               
                                ServerRequestFactory.ServerHttpRequest uploadAttachmentRequest = getMessageDriver().getServerRequestFactory()
                                        .newUploadRequest(obj.getString("upload"), "image/jpeg", photoFile, null)
                                        ;
                                
                                // Step 2: if the upload to the returned location fails, no message
                                // request is built.
                                boolean uploadSuccess = uploadAttachmentRequest.execute();
                                
                                if (uploadSuccess) {
                                	String uri = StringUtils.EMPTY;
                                    if(isGroup)
                                    	uri = String.format("https://messages-api.chatapp.example/v3/groups/%s/messages", 
                                        		messageChannel.getNormalizedAddress());
                                    else
                                    	uri = String.format("https://messages-api.chatapp.example/v3/users/%s/messages", 
                                        		messageChannel.getNormalizedAddress());
                                    
                                    
                                    
                                    // Step 3: the content is the read value with an orientation
                                    // parameter appended. For example, read value R becomes
                                    // R&orientation=landscape for a wide or square image.
                                    StringBuilder content = new StringBuilder();
                                    content.append(obj.getString("read"));
                                    content.append(
                                            new StringBuilder().append("&orientation=").append(isPortrait ? "portrait" : "landscape").toString());
                                    
                                    JSONObject imageJobj = new JSONObject();
                                    imageJobj.put("type", "image/jpeg");
                            		imageJobj.put("content", content.toString());
                                    
                                    // Posted to the same messages path as text, but with the JSON
                                    // built here instead of message.getJSONContent().
                                    serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
                                            uri, 
                                            imageJobj.toString());
                                }
                            }
                            
                        }
                    }
                    
                }
                break;
                
            case ACK_RECEIVED:
                // Receipts always use the users path with no body, naming the received message by
                // its external id.
                serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
                        String.format("https://messages-api.chatapp.example/v3/users/%s/messages/%s/received", 
                                message.getMessageChannel().getNormalizedAddress(),
                                message.getExternalId()));
                break;
                
            case ReadOneToOneMessage:
                serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
                        String.format("https://messages-api.chatapp.example/v3/users/%s/messages/%s/read", 
                                message.getMessageChannel().getNormalizedAddress(),
                                message.getExternalId()));
                break;
            case ReadGroupMessage:
                // Group read receipts use the groups path whatever isGroup says.
                serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
                        String.format("https://messages-api.chatapp.example/v3/groups/%s/messages/%s/read", 
                                message.getMessageChannel().getNormalizedAddress(),
                                message.getExternalId()));
                break;
                
            case PRESENCE:
                // IN_CHAT and any unlisted status post with a null body. TYPING and NOT_TYPING
                // post a writing flag. NOT_IN_CHAT sends a DELETE to the same presence path.
                boolean post = true;
                String PresenceJson = null;
                JSONObject jObject = new JSONObject();
                PresenceMessageWrapper presenceMessageWrapper = (PresenceMessageWrapper)message.getInternalMessage();
                PresenceMessage presenceMessage = presenceMessageWrapper.getWrappedMessage();
                switch (presenceMessage.getStatus()) {
                case IN_CHAT:
                	Log.d("PRESENCE", "Sending Presence IN CHAT");
                	break;
				case NOT_IN_CHAT:
					post = false;
					Log.d("PRESENCE", "Sending Presence NOT IN CHAT");
					break;
				case TYPING:
					jObject.put("writing", true);
					PresenceJson = jObject.toString();
					Log.d("PRESENCE", "Sending Presence TYPING");
					break;
				case NOT_TYPING:
					jObject.put("writing", false);
					PresenceJson = jObject.toString();
					Log.d("PRESENCE", "Sending Presence NOT TYPING");
					break;
				default:
					break;
				}
                String uri;
                if(isGroup)
                	uri = "https://messages-api.chatapp.example/v3/groups/%s/presence";
                else
                	uri = "https://messages-api.chatapp.example/v3/users/%s/presence";
                if (post){
                	serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
        				String.format(uri, message.getMessageChannel().getNormalizedAddress()), PresenceJson);
                }
                else {
                	serverRequest = getMessageDriver().getServerRequestFactory().newDeleteRequest(
        				String.format(uri, message.getMessageChannel().getNormalizedAddress()));
        		}
				break;
				
            case SYSTEM:
                serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
                		String.format("https://messages-api.chatapp.example/v3/users/%s/messages", 
                                message.getMessageChannel().getNormalizedAddress()), message.getJSONContent());
            	
            	break;
            default:
                serverRequest = getMessageDriver().getServerRequestFactory().newPostRequest(
                		String.format("https://messages-api.chatapp.example/v3/users/%s/messages", 
                                message.getMessageChannel().getNormalizedAddress()),
                		message.getJSONContent());
                break;
        }
        
        boolean success = false;
        if (null != serverRequest) {
            // signWith attaches the current auth token and username just before execution; no
            // request means no network call.
            success = serverRequest.signWith(AppModel.authToken, AppModel.username).execute();
        }
        // A non-empty id in the JSON response is stored as the external id. A non-numeric id makes
        // Long.valueOf throw NumberFormatException out of sendMessage.
        if (success && (null != serverRequest) && (null != serverRequest.getResponse())){
            int responseCode = serverRequest.getResultCode();
            if(responseCode >= 200 && responseCode < 400) {
                // Process response here
                JSONObject obj = new JSONObject(serverRequest.getResponse());
                
                String ext_id = obj.optString("id", StringUtils.EMPTY);
                
                if(!ext_id.isEmpty()) {
                    DatabaseHelper.getInstance().updateExternalID(message, Long.valueOf(ext_id));
                }
            } else {
                success = false;
            }
        } else if (success && (null != serverRequest)) {
            int responseCode = serverRequest.getResultCode();
            if (responseCode < 200 || responseCode >= 400) {
                success = false;
            }
        }
        return success;
    }
}
