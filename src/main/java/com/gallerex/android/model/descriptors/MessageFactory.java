/*
 * Builds chat MessageDescriptor objects from three kinds of input: an already parsed message
 * object, a type tag plus raw bytes, or fresh content such as text, a picture URI, a presence
 * status, an acknowledgement or a group event. Most builders fill a message object obtained from
 * newBuilder(), stamp it with the current time and a uuid from generateMessageUuid, and pass it to
 * createMessage. createMessage picks the matching wrapper by the object's exact class and binds it
 * to a sender and channel. The byte path goes through createWrapper, which picks the wrapper from
 * the MessageType instead. The attachment helpers create or derive Attachment objects that text
 * messages can carry.
 */
package com.gallerex.android.model.descriptors;

import android.net.Uri;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.descriptors.wrappers.AbsMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.AckReceivedMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.GroupSystemMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.MessageReadMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.PictureMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.PresenceMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.TextMessageWrapper;
import com.gallerex.android.utils.DateUtils;
import com.gallerex.android.utils.DeviceUtils;
import com.gallerex.android.utils.JSON.messages.AbstractMessageLite;
import com.gallerex.android.utils.JSON.messages.AckReceivedMessage;
import com.gallerex.android.utils.JSON.messages.GroupSystemMessage;
import com.gallerex.android.utils.JSON.messages.MessageReadMessage;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.JSON.messages.PresenceMessage;
import com.gallerex.android.utils.JSON.messages.TextMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.utils.Logger;

/**
 * Factory for message descriptors, message wrappers and attachments
 */
public class MessageFactory {
	/**
	 * Log tag, used only when createForwardedMessage is given a null message.
	 */
	private static final String TAG = MessageFactory.class.getSimpleName();
	
	/**
	 * Dispatches on the exact runtime class using equals. A subclass of a listed message type
	 * therefore matches no branch and ends in the IllegalArgumentException below, as does any
	 * unlisted type, and null is rejected first. Each branch wraps the message in its
	 * type-specific wrapper and pairs it with the sender and channel; callers in this class pass
	 * null for the sender in several places.
	 */
	public static MessageDescriptor createMessage(AbstractMessageLite internalMessage, String senderUsername, MessageChannel messageChannel) {
		if (internalMessage == null) {
			throw new IllegalArgumentException("null message");
		}
		
		MessageDescriptor newMessage = null;
		
		Class<?> mClass = internalMessage.getClass();
		if (mClass.equals(TextMessage.class)) {
			newMessage = new MessageDescriptor(new TextMessageWrapper((TextMessage) internalMessage),
					senderUsername, messageChannel);
		} else if (mClass.equals(PresenceMessage.class)) {
			newMessage = new MessageDescriptor(new PresenceMessageWrapper((PresenceMessage) internalMessage),
					senderUsername, messageChannel);
		} else if (mClass.equals(PictureMessage.class)) {
			newMessage = new MessageDescriptor(new PictureMessageWrapper((PictureMessage) internalMessage),
					senderUsername, messageChannel);
		} else if (mClass.equals(AckReceivedMessage.class)) {
			newMessage = new MessageDescriptor(new AckReceivedMessageWrapper((AckReceivedMessage) internalMessage),
					senderUsername, messageChannel);
		} else if (mClass.equals(GroupSystemMessage.class)) {
			newMessage = new MessageDescriptor(new GroupSystemMessageWrapper((GroupSystemMessage) internalMessage),
					senderUsername, messageChannel);
		} else if (mClass.equals(MessageReadMessage.class)) {
			newMessage = new MessageDescriptor(new MessageReadMessageWrapper((MessageReadMessage) internalMessage),
					senderUsername, messageChannel);
		} else {
			throw new IllegalArgumentException("Did you handle the message type in your factory?");
		}
		return newMessage;
	}

	/**
	 * Decodes a stored or received payload. Null or empty bytes are refused here, and any decoding
	 * failure from a wrapper constructor propagates as the declared Exception.
	 */
	public static MessageDescriptor createMessage(MessageDescriptor.MessageType type, byte[] data, String senderUsername, MessageChannel messageChannel) throws Exception {
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("null data");
		}
		return new MessageDescriptor(createWrapper(type, data), senderUsername, messageChannel);
	}
	
	public static AbsMessageWrapper<?> createWrapper(MessageDescriptor.MessageType type, byte[] data) throws Exception {
		AbsMessageWrapper<?> wrapper = null;
		
		// A null type makes the switch itself throw NullPointerException. Several MessageType
		// values share one wrapper: both read variants decode as MessageReadMessageWrapper, and
		// the four group membership events decode as GroupSystemMessageWrapper, the only wrapper
		// here that is also handed the type.
		switch (type) {
		case TEXT:
			wrapper = new TextMessageWrapper(data);
			break;
		case PRESENCE:
			wrapper = new PresenceMessageWrapper(data);			
			break;
		case PICTURE:
			wrapper = new PictureMessageWrapper(data);			 
			break;
		case ACK_RECEIVED:
			wrapper = new AckReceivedMessageWrapper(data);			
			break;
		case ReadGroupMessage:
		case ReadOneToOneMessage:
			wrapper = new MessageReadMessageWrapper(data);
			break;	
		case GroupMemberJoining:
		case GroupMemberLeaving:
		case GroupMemberRemoval:
		case GroupRemoval:
			wrapper = new GroupSystemMessageWrapper(data, type);			
			break;			
		// A MessageType with no case here fails immediately, so this method never returns a null
		// wrapper.
		default:
			throw new IllegalArgumentException("Did you handle the message type in your factory?");
		}
		
		return wrapper;
	}

	/**
	 * Returns null after logging when given null. Otherwise the copy gets a fresh creation time
	 * and a new uuid on the original's channel, so it is kept as a separate message.
	 * cloneWrappedMessage builds the wrapped content under those two values, and the sender is
	 * left null.
	 */
	public static MessageDescriptor createForwardedMessage(MessageDescriptor originalMessage) {
		MessageDescriptor newMessage = null;
		
		if (originalMessage == null) {
			Logger.e(TAG, "createForwardedMessage received empty message");
		} else {
			long creationDate = System.currentTimeMillis();
			String messageUuid = generateMessageUuid(creationDate, originalMessage.getMessageChannel());
			
			AbstractMessageLite newMessageInt = originalMessage.getInternalMessage().cloneWrappedMessage(messageUuid, creationDate);
			
			newMessage = createMessage(newMessageInt, null, originalMessage.getMessageChannel());
		}
		
		return newMessage;
	}

	/**
	 * Builds a picture message shown as received from the Invi server channel. The sender is a
	 * fixed account, the incoming address is Const.INVI_ADDRESS and the delivery status is
	 * RECEIVED. Unlike newPictureMessage, no pending-upload flag is set.
	 */
	public static MessageDescriptor newPictureMessageFromInvi(String baseImageUrl) 
	{	
			long creationDate = System.currentTimeMillis();
			
			// The result of newBuilder() is cast straight to the message type and then filled with
			// setters; every newBuilder() call in this class follows this pattern.
			PictureMessage pictureMessage = (PictureMessage) PictureMessage.newBuilder();
			pictureMessage.setMessageUuid(generateMessageUuid(creationDate, Const.INVI_SERVER_MESSAGE_CHANNEL));
			pictureMessage.setCreationDate(creationDate);
			pictureMessage.setImageUri(baseImageUrl);
			
			MessageDescriptor msg = createMessage(pictureMessage, "support@messenger.example", 
					Const.INVI_SERVER_MESSAGE_CHANNEL)
					.setIncomingMessageAddress(Const.INVI_ADDRESS)
					.setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.RECEIVED);
			return msg;
	}
	
	/**
	 * Applies the same incoming-from-server marking as newPictureMessageFromInvi to a text
	 * message, but the sender stays null here. Each setter's return value feeds the next call in
	 * the chain.
	 */
	public static MessageDescriptor newTextMessageFromInvi(String text)
	{
		return MessageFactory.newTextMessage(text,Const.INVI_SERVER_MESSAGE_CHANNEL).
				setIncomingMessageAddress(Const.INVI_ADDRESS).
				setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.RECEIVED);
	}
	
	/**
	 * Create a new picture message from given parameters
	 * @param pictureUri
	 * @param senderUsername
	 * @param messageChannel
	 * @return
	 */
	public static MessageDescriptor newPictureMessage(String pictureUri, String senderUsername, MessageChannel messageChannel)
	{
			long creationDate = System.currentTimeMillis();
			
			PictureMessage pictureMessage = (PictureMessage) PictureMessage.newBuilder();
			pictureMessage.setMessageUuid(generateMessageUuid(creationDate, messageChannel));
			pictureMessage.setCreationDate(creationDate);
			pictureMessage.setImageUri(pictureUri);
			
			MessageDescriptor msg = createMessage(pictureMessage, senderUsername, messageChannel);
			// FLAG_PENDING_UPLOAD is always set on picture messages. Text messages get it only when they carry
			// an attachment.
			msg.setFlag(MessageDescriptor.FLAG_PENDING_UPLOAD);
			
			return msg;
	}
	
	/**
	 * Builds a picture known only by its remote URI. The local URI is cleared explicitly and the
	 * sender is left null, yet the message is still flagged pending upload like a locally picked
	 * picture.
	 */
	public static MessageDescriptor newRemotePictureMessage(String pictureUri, MessageChannel messageChannel)
	{
			long creationDate = System.currentTimeMillis();
			
			PictureMessage pictureMessage = (PictureMessage) PictureMessage.newBuilder();
			pictureMessage.setMessageUuid(generateMessageUuid(creationDate, messageChannel));
			pictureMessage.setCreationDate(creationDate);
			pictureMessage.setImageLocalUri(null);
			pictureMessage.setImageUri(pictureUri);
			
			MessageDescriptor msg = createMessage(pictureMessage, null, messageChannel);
			msg.setFlag(MessageDescriptor.FLAG_PENDING_UPLOAD);
			
			return msg;
	}
	
	/**
	 * Joins the device id, the creation millis and the thread uuid with underscores; for example,
	 * device D, 5000 and thread T give D_5000_T. Without a channel, a random integer takes the
	 * thread part's place, so the result then varies between calls even within the same
	 * millisecond.
	 */
	public static String generateMessageUuid(long creationDate, MessageChannel messageChannel) {
		String threadUId = messageChannel != null
							? messageChannel.getThreadUuid()
									: Integer.toString(DateUtils.getRandom());
		
		return DeviceUtils.getDeviceUUID() + "_" + creationDate 
				+ "_" + threadUId;
	}
	
	/**
	 * The shorter overloads all end in the six-argument version, using the current time and a
	 * generated uuid. senderUsername and attachment default to null when not given.
	 */
	public static MessageDescriptor newTextMessage(String text, MessageChannel messageChannel) {
		return newTextMessage(null, text, messageChannel, null);
	}
	
	public static MessageDescriptor newTextMessage(String text, MessageChannel messageChannel, Attachment attachment) {
		return newTextMessage(null, text, messageChannel, attachment);
	}
	
	public static MessageDescriptor newTextMessage(String senderUsername, String text, MessageChannel messageChannel) {
		return newTextMessage(senderUsername, text, messageChannel, null);
	}

	/**
	 * Create a new text message with given parameters
	 * @param senderUsername
	 * @param text
	 * @param messageChannel
	 * @param attachment
	 *          an optional attachment for this message
	 * @return
	 */
	public static MessageDescriptor newTextMessage(String senderUsername, String text, MessageChannel messageChannel, Attachment attachment) {
		return newTextMessage(senderUsername, text, messageChannel, System.currentTimeMillis(), attachment, null);
	}
	
	/**
	 * A non-null messageUuid is kept as given, so a caller can rebuild a message under an existing
	 * id and creation date. Otherwise a uuid is generated from creationDate and the channel.
	 */
	public static MessageDescriptor newTextMessage(String senderUsername, String text, MessageChannel messageChannel, long creationDate, Attachment attachment, String messageUuid)
	{
		TextMessage textMessage = (TextMessage) TextMessage.newBuilder();
		textMessage.setMessageUuid(messageUuid != null 
				? messageUuid : generateMessageUuid(creationDate, messageChannel));
		textMessage.setText(text);
		textMessage.setCreationDate(creationDate);
		if (attachment != null) {
			textMessage.addAttachment(attachment);
		}
		
		MessageDescriptor msg = createMessage(textMessage, senderUsername, messageChannel);
		// Only text messages carrying an attachment get FLAG_PENDING_UPLOAD. In that case the
		// descriptor returned is setFlag's chained return value.
		return (attachment != null) ? msg.setFlag(MessageDescriptor.FLAG_PENDING_UPLOAD) : msg;
	}
	
	/**
	 * Creates a new attachment object.
	 * @param localUri
	 *          the local storage Uri pointing to the local version of the attachment file.
	 * @return
	 *          An attachment without defined service URI.
	 */
	public static Attachment createAttachment(Uri localUri) {
		// The MIME type comes from the content resolver for this Uri and may be null when the
		// resolver cannot determine it. No server URI or size is set here;
		// updateAttachmentServerUri supplies the server URI later.
		String type = InviApplication.contentResolver().getType(localUri);
		Attachment attachment = (Attachment) Attachment.newBuilder();
		attachment.setMimeType(type);
		attachment.setLocalUri(localUri.toString());
		
		return attachment;
	}
	
	/**
	 * Describes an attachment that already has a server URI. MIME type, size and title are set,
	 * and no local URI is set.
	 */
	public static Attachment createAttachment(String serverUri, String mimeType, int size, String title, String description) {
		Attachment attachment = (Attachment) Attachment.newBuilder();
		attachment.setServerUri(serverUri);
		attachment.setMimeType(mimeType);
		attachment.setSize(size);
		attachment.setTitle(title);
		
		return attachment;
	}
	
	/**
	 * Updates the attachment server URI of an already existing attachment
	 * @param original
	 * @param serverUri
	 * @return
	 */
	public static Attachment updateAttachmentServerUri(Attachment original, String serverUri) {
		// Starts from newBuilder(original) and changes only the server URI, leaving every other
		// field as newBuilder(original) supplies it.
		Attachment attachment = (Attachment) Attachment.newBuilder(original);
		attachment.setServerUri(serverUri);
		return attachment;
	}
	
	/**
	 * Updates the attachment local URI of an already existing attachment
	 * @param original
	 * @param localUri
	 * @return
	 */
	public static Attachment updateAttachmentLocalUri(Attachment original, String localUri) {
		// Counterpart of updateAttachmentServerUri that changes only the local URI.
		Attachment attachment = (Attachment) Attachment.newBuilder(original);
		attachment.setLocalUri(localUri);
		return attachment;
	}
	
	/**
	 * Generate a new PresenceMessage
	 * @param status
	 * @param senderId
	 * @param messageChannel
	 *          the messageChannel of this presence message.
	 * @return
	 */
	public static MessageDescriptor newPresenceMessage(final Status status,
			final String senderId, final MessageChannel messageChannel) {		
		// Stamped with the current time and this device's id. Visibility reads the global
		// AppModel.chatVisibilityEnabled at call time, so a later change does not alter presence
		// messages already built.
		final PresenceMessage pm = (PresenceMessage) PresenceMessage.newBuilder();
		pm.setTimeStamp(System.currentTimeMillis());
		pm.setDeviceUid(DeviceUtils.getDeviceUUID());
		pm.setVisible(AppModel.chatVisibilityEnabled);
		pm.setStatus(status);
		
		return createMessage(pm, senderId, messageChannel);
	}
	
	/**
	 * Acknowledges one message by listing its uuid. The ack reuses that message's sender and
	 * channel and copies its externalId onto itself. A null message throws NullPointerException.
	 */
	public static MessageDescriptor newAckReceivedMessage(MessageDescriptor message) {
		AckReceivedMessage ack = (AckReceivedMessage) AckReceivedMessage.newBuilder();
		ack.addMessageUuid(message.getMessageUuid());
		
		MessageDescriptor returnMessage = createMessage(ack, message.getSenderUsername(), 
				message.getMessageChannel());
		returnMessage.setExternalId(message.getExternalId());
		
		return returnMessage;
	}
	
	/**
	 * Built the same way as newAckReceivedMessage(MessageDescriptor), but produces a read receipt
	 * instead of an ack.
	 */
	public static MessageDescriptor newMessageReadMessage(MessageDescriptor message) {
		MessageReadMessage read = (MessageReadMessage) MessageReadMessage.newBuilder();
		read.addMessageUuid(message.getMessageUuid());
		
		MessageDescriptor returnMessage = createMessage(read, message.getSenderUsername(), 
				message.getMessageChannel());
		returnMessage.setExternalId(message.getExternalId());
		
		return returnMessage;
	}
	
	/**
	 * create a MESSAGE_READ_MESSAGE descriptor wrapping an empty messageReadMessage
	 * 
	 * @param sender
	 * @param externalId
	 * @param messageChannel
	 * @return a descriptor of type MESSAGE_READ_MESSAGE
	 */
	public static MessageDescriptor newMessageReadMessage(String sender, long externalId, MessageChannel messageChannel) {
		// Unlike the descriptor-based overload, no uuid is added, so the externalId set below is
		// the only link to the message being marked read.
		final MessageReadMessage read = (MessageReadMessage) MessageReadMessage.newBuilder();
		final MessageDescriptor descriptor = createMessage(read, sender, messageChannel);
		descriptor.setExternalId(externalId);
		return descriptor;
		
	}
	
	/**
	 * create a descriptor of type "GROUP_SYSTEM_MESSAGE"
	 * 
	 */
	public static MessageDescriptor newGroupSystemMessage(MessageDescriptor.MessageType type, String groupId, UserDescriptorProto byUser, UserDescriptorProto memberUser) {
		GroupSystemMessage groupSystemMessage = (GroupSystemMessage) GroupSystemMessage.newBuilder();
		groupSystemMessage.setType(type);
		groupSystemMessage.setGroupId(groupId);
		groupSystemMessage.setByUser(byUser);
		groupSystemMessage.setMemberUser(memberUser);			
		
		// Group traffic uses a channel named after the group id; for example, groupId 42 gives
		// channel group_42. newGroupPresenceMessage builds the name the same way.
		MessageChannel messageChannel = MessageChannel.create("group_" + groupId);
		
		// The sender is the acting user's name, so a null byUser throws NullPointerException here.
		MessageDescriptor message = createMessage(groupSystemMessage, byUser.getUserName(), messageChannel);
		
		return message;
	}
	
	/**
	 * Creates a new group user presence message.
	 * @param status
	 * @param groupId
	 * @param userId
	 * @return
	 */
	public static MessageDescriptor newGroupPresenceMessage(final Status status,
			final String groupId, final String userId) {		
		final PresenceMessage pm = (PresenceMessage) PresenceMessage.newBuilder();
		pm.setTimeStamp(System.currentTimeMillis());
		pm.setDeviceUid(DeviceUtils.getDeviceUUID());
		pm.setVisible(AppModel.chatVisibilityEnabled);
		pm.setStatus(status);
		pm.setUserId(userId);
		
		final MessageChannel messageChannel = MessageChannel.create("group_" + groupId);
		// The sender is read back from the userId just set on the message.
		return createMessage(pm, pm.getUserId(), messageChannel);
	}
	
	/**
	 * Builds an ack with no uuid listed. The externalId set below is what identifies the
	 * acknowledged message.
	 */
	public static MessageDescriptor newAckReceivedMessage(final String sender, final long externalId, final MessageChannel messageChannel)
	{
		final AckReceivedMessage ackReceivedMessage = (AckReceivedMessage) AckReceivedMessage.newBuilder();
		final MessageDescriptor descriptor = createMessage(ackReceivedMessage,sender,messageChannel);
		descriptor.setExternalId(externalId);
		
		return descriptor;
	}
}
