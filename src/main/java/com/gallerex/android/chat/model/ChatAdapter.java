/*
 * Builds the chat list from message descriptors, where each message can yield a time header, a
 * message row, preview rows and attachment rows. addMessage appends at the bottom, while
 * addAllMessagesTopTop inserts an older page above the existing rows through the mAddIndex cursor.
 * Consecutive text-only messages from one sender merge into a single row. mIndexLookupMap maps
 * lookup keys to row positions and is rebuilt after top loads, removals and preview updates. The
 * inherited add, insert and addAll overloads throw, so rows enter only through these paths.
 */
package com.gallerex.android.chat.model;

import android.content.Context;
import android.util.Log;

import com.gallerex.android.chat.actions.IActionBarContainer;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.model.previews.AttachmentViewFactory;
import com.gallerex.android.chat.model.previews.PreviewViewFactory;
import com.gallerex.android.chat.views.IChatAdapterViewFactory;
import com.gallerex.android.chat.views.MessageViewFactory;
import com.gallerex.android.chat.views.TimeViewFactory;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.TimeDescriptor;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.view.widgets.catalog.CatalogAdapter;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ChatAdapter extends CatalogAdapter<AbsChatItemModel> {

	private static final String TAG = "ChatAdapter";
	
	private boolean isGroup;
	
	/**
	 * Looked up by the item's exact runtime class, so every model class placed in the list needs
	 * its own registration.
	 */
	private HashMap<Class<? extends AbsChatItemModel>, IChatAdapterViewFactory<? extends AbsChatItemModel>> mModelToFactoryMap = new HashMap<Class<? extends AbsChatItemModel>, IChatAdapterViewFactory<? extends AbsChatItemModel>>();
	/**
	 * Start of each model class's block of view type numbers.
	 */
	private HashMap<Class<? extends AbsChatItemModel>, Integer> mModelToBaseItemTypeIndex = new HashMap<Class<? extends AbsChatItemModel>, Integer>();
	/**
	 * Row position per lookup key; keys of messages merged into a row point at that row.
	 */
	private HashMap<String, Integer> mIndexLookupMap = new HashMap<String, Integer>();
	
	/**
	 * mAccumulatedBaseItemTypeIndex is the total view type count registered so far;
	 * mViewShowingActionBar is -1 when no row shows its action bar.
	 */
	private int mAccumulatedBaseItemTypeIndex = 0, mViewShowingActionBar = -1;
	private long mLastAddedMessageTime = 0;
	/**
	 * The last text-only row that the next message from the same sender can merge into; null
	 * whenever merging is broken.
	 */
	private MessageDescriptor mLastTextMessageWithoutPreviewsOrAttachments = null;
	/**
	 * Next insert position during a top load. Each insert moves it down one, so the page keeps its
	 * order above the older rows.
	 */
	private int mAddIndex = 0;
	private MessageChannel mLastMessageChannel = null;

	@SuppressWarnings("unchecked")
	public ChatAdapter(Context context) {
		super(context);

		// Registration order decides view type numbers: previews start at 0, and each later
		// factory starts after the previous ones' type counts.
		registerFactory(PreviewDescriptor.class , new PreviewViewFactory());
		registerFactory(MessageDescriptor.class , new MessageViewFactory());
		registerFactory(TimeDescriptor.class	, new TimeViewFactory());
		registerFactory(AttachmentDescriptor.class, new AttachmentViewFactory());
	}
	
	public void setLastAddedMessageTime(long lamt) {
		Log.d(TAG, "New setLastAddedMessageTime. mLastAddedMessageTime = " + lamt);
		mLastAddedMessageTime = lamt;
	}
	
	public long getLastAddedMessageTime() {
		return mLastAddedMessageTime;
	}
	
	
	public <T extends AbsChatItemModel> void registerFactory(Class<T> within, IChatAdapterViewFactory<T> factory) {
		mModelToFactoryMap.put(within, factory);
		mModelToBaseItemTypeIndex.put(within, mAccumulatedBaseItemTypeIndex);
		mAccumulatedBaseItemTypeIndex += factory.getItemTypeCount();
	}
	
	@Override
	public void add(AbsChatItemModel object) {
		throw new UnsupportedOperationException();
	}
	
	public void addMessage(MessageDescriptor message) {
		addMessage(message, true, true);
	}
	
	/**
	 * With withNotify, automatic change notifications are switched off and one notification is
	 * sent at the end. Without it, the caller handles notification.
	 */
	public synchronized void addMessage(MessageDescriptor message, boolean withNotify, boolean addToBottom) {
		if (withNotify) {
			setNotifyOnChange(false);
		}
		
		MessageChannel currMessageChannel = message.getMessageChannel();
		long currMessageTime = message.getCreationTime();
		// A null channel never counts as new.
		boolean newMessageChannel =  ((currMessageChannel != null) && !currMessageChannel.equals(mLastMessageChannel));
		
		
		final long fiveMinutes = 1000L * 60L * 5L;
		// Example: a last message at 60,000 ms and this one at 361,000 ms differ by 301,000 ms,
		// which is over 300,000, so a header goes in; a gap of exactly five minutes adds none.
		// After a reset to 0, the first message gets a header whenever its time exceeds five
		// minutes.
		if (((currMessageTime - mLastAddedMessageTime) > fiveMinutes) || newMessageChannel) {
			
			Log.d(TAG, "New TimeDescriptor. "
					+ "messageTime = " + currMessageTime
					+ " mLastAddedMessageTime = " + mLastAddedMessageTime
					+ " newMessageChannel = " + newMessageChannel);
			
			TimeDescriptor time = new TimeDescriptor(message, currMessageTime, newMessageChannel);
			// The channel is recorded only when a header is added.
			mLastMessageChannel = currMessageChannel;
			if(addToBottom)
				super.add(time);
			else {
				super.insert(time, mAddIndex++);
			}
			// A header sits between messages, so the next text cannot merge across it.
			mLastTextMessageWithoutPreviewsOrAttachments = null;
		}
		
		mLastAddedMessageTime = currMessageTime;
		Log.d(TAG, "mLastAddedMessageTime = " + mLastAddedMessageTime);
		
		AbsChatItemModel itemToAdd;
		PreviewDescriptor[] previews = message.getPreviews();
		List<Attachment> attachments = message.getAttachments();
		boolean isTextMessage = message.getType() == MessageDescriptor.MessageType.TEXT;
		boolean hasPreviews = (previews != null && previews.length > 0);
		// An empty attachment list counts as having no attachments.
		boolean hasAttachments = attachments != null && !attachments.isEmpty();
		
		
		//add text message only if it has text and it has no previews or attachments
		if (isTextMessage) {
			String text = message.getText();
			// A text message with empty text, previews or attachments adds no row of its own; only
			// its previews and attachments are shown.
			if ((text != null && text.length() > 0) && !hasPreviews && !hasAttachments) { 
				
				//check if last added message has the same sender and concatenate if needed
				boolean concatMessage = mLastTextMessageWithoutPreviewsOrAttachments != null
						&& mLastTextMessageWithoutPreviewsOrAttachments.getSenderUsername() != null
						&& message.getSenderUsername() != null
						&& mLastTextMessageWithoutPreviewsOrAttachments.getSenderUsername().equals(message.getSenderUsername());
				
				// Merging adds no row: the earlier row takes this text and the newest delivery
				// status.
				if (concatMessage) {
					mLastTextMessageWithoutPreviewsOrAttachments.addSpannableText(message.getSpannableText(false));
					mLastTextMessageWithoutPreviewsOrAttachments.setDeliveryStatus(message.getDeliveryStatus());
					addLookupAndLinkToLastMessage(message, addToBottom);
				} else {
					addWithLookup(message, addToBottom);
					mLastTextMessageWithoutPreviewsOrAttachments = message; //remember in case next message concatenates
				}
			}
		} else {
			addWithLookup(message, addToBottom);
			mLastTextMessageWithoutPreviewsOrAttachments = null;
		}		
		
		// Any non-null previews array, even an empty one, ends merging.
		if (previews != null) {
			for (PreviewDescriptor p : previews) {
				addWithLookup(p, addToBottom);
			}
			mLastTextMessageWithoutPreviewsOrAttachments = null;
		}
		
		if (attachments != null) {
			for (int i = 0, l = attachments.size(); i < l; ++i) {
				// Each attachment row refers to its message by index into the attachment list.
				itemToAdd = new AttachmentDescriptor(message, i);
				addWithLookup(itemToAdd, addToBottom);
			}
			mLastTextMessageWithoutPreviewsOrAttachments = null;
		}
		
		if (withNotify) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * At the bottom, the key maps to the count before adding, which is the new row's index. At the
	 * top, it maps to mAddIndex; rows below shift down, so their entries stay outdated until
	 * rebuildLookupMap runs.
	 */
	private void addWithLookup(AbsChatItemModel itemToAdd, boolean addToBottom) { 
		String lookupKey = itemToAdd.getLookupKey();
		if (lookupKey == null) {
			throw new IllegalStateException("null lookup key for preview: " + itemToAdd);
		}
		if(addToBottom) {
			mIndexLookupMap.put(lookupKey, getCount());
			super.add(itemToAdd);
		} else {
			mIndexLookupMap.put(lookupKey, mAddIndex);
			super.insert(itemToAdd, mAddIndex++);
		}
	}
	
	private void addLookupAndLinkToLastMessage(MessageDescriptor linkedMessage, boolean addToBottom) {
		String lookupKey = linkedMessage.getLookupKey();
		if (lookupKey == null) {
			throw new IllegalStateException("null lookup key for message: " + linkedMessage);
		}
		
		mLastTextMessageWithoutPreviewsOrAttachments.addLinkedMessageUuid(linkedMessage);
		// The merge target is always the most recently added row, because headers, previews and
		// attachments clear it. That row sits at getCount()-1 at the bottom and at mAddIndex-1 at
		// the top.
		mIndexLookupMap.put(lookupKey, addToBottom ? getCount() - 1 : mAddIndex - 1);
	}
	
	/**
	 * Inserts the list above the existing rows in its given order, starting header and merge state
	 * fresh for the page.
	 */
	public synchronized void addAllMessagesTopTop(List<MessageDescriptor> messages) {
		Log.d(TAG, "addAllMessages: " + messages.size() + " messages");
		mAddIndex = 0;
		mLastMessageChannel = null;
		mLastTextMessageWithoutPreviewsOrAttachments = null;
		// Restored afterwards so the next bottom append compares with the newest shown message,
		// not with the last message of this page.
		long lastMessageTimeSave = mLastAddedMessageTime;
		Log.d(TAG, "mLastAddedMessageTime = 0");
		mLastAddedMessageTime = 0;
		
		setNotifyOnChange(false);
		
		for (MessageDescriptor m : messages) {
			addMessage(m, false, false);
		}
		
		// Reset so a later top load starts again at row 0.
		mAddIndex = 0;
		mLastTextMessageWithoutPreviewsOrAttachments = null;
		Log.d(TAG, "mLastAddedMessageTime = " + lastMessageTimeSave);
		mLastAddedMessageTime = lastMessageTimeSave;

		// Top inserts shifted every existing row, so all positions are recomputed.
		rebuildLookupMap();
		notifyDataSetChanged();
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	private void rebuildLookupMap() {
		mIndexLookupMap.clear();
		// When two rows share a key, the later row wins.
		for (int i = 0, l = getCount(); i < l; ++i) {
			AbsChatItemModel item = getItem(i);
			String lookupKey = item.getLookupKey();
			if (lookupKey != null) {
				mIndexLookupMap.put(lookupKey, i);
			}
			// Messages merged into this row are found at it too.
			ArrayList<String> linkedUuids = item instanceof MessageDescriptor ? ((MessageDescriptor) item).getLinkedMessageUuids() : null;
			if (linkedUuids != null) {
				for (String uuid : linkedUuids) {
					mIndexLookupMap.put(uuid, i);
				}
			}
		}
	}
	
	/**
	 * Collects only each row's own key, in row order; keys of merged messages are not included.
	 */
	public ArrayList<String> hashKeysList() {
		ArrayList<String> hashKeysList = new ArrayList<String>();
		for (int i = 0, l = getCount(); i < l; ++i) {
			
			AbsChatItemModel item = getItem(i);
			
			String lookupKey = item.getLookupKey();
			if (lookupKey != null) {
				hashKeysList.add(lookupKey);
			}
		}
		return hashKeysList;
	}
	
	@Override
	public void addAll(AbsChatItemModel... items) {
		throw new UnsupportedOperationException();
	}
	
	public int getItemIndex(String id) {
		Integer index = mIndexLookupMap.get(id);
		// Returns -1 for an unknown key.
		return index == null ? -1 : index;
	}
	
	public AbsChatItemModel getItem(String id) {
		int index = getItemIndex(id);
		// An index outside the current rows gives null rather than an exception.
		return (index < 0 || getCount() <= index) ? null : getItem(index);
	}
	
	@Override
	public void insert(AbsChatItemModel object, int index) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addAll(Collection<? extends AbsChatItemModel> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void remove(AbsChatItemModel object) {
		// Dropping the merge target keeps later messages from merging into a removed row.
		if (object == mLastTextMessageWithoutPreviewsOrAttachments) {
			mLastTextMessageWithoutPreviewsOrAttachments = null;
		}
		super.remove(object);
		rebuildLookupMap();
	}

	@Override
	public synchronized void clear() {
		Log.d(TAG, "clear");
		mIndexLookupMap.clear();
		Log.d(TAG, "mLastAddedMessageTime = 0");
		// Reset to 0 so the next message added gets a time header.
		mLastAddedMessageTime = 0;
		super.clear();
	}
	
	public void setCurrentViewShowingActionBar(int pos) {
		mViewShowingActionBar = pos;
	}

	@Override
	protected void setViewData(CatalogAdapter<AbsChatItemModel> adapter,
			ICatalogAdapterItemView<AbsChatItemModel> view, AbsChatItemModel item,
			int position) {
		super.setViewData(adapter, view, item, position);
		
		// Exactly one position shows its action bar and every other position hides it. Views must
		// implement IActionBarContainer or the cast fails.
		if((mViewShowingActionBar != -1) && (mViewShowingActionBar == position)) {
			((IActionBarContainer)view).showActionBar(false);
		} else {
			((IActionBarContainer)view).hideActionBar(false);
		}
	}

	@Override
	protected ICatalogAdapterItemView<? extends AbsChatItemModel> createView(Context context, int position, AbsChatItemModel item) {
		@SuppressWarnings("unchecked")
		ICatalogAdapterItemView<? extends AbsChatItemModel> createView =
			((IChatAdapterViewFactory<AbsChatItemModel>) mModelToFactoryMap.get(item.getClass())).createView(context, item);
		
		if(isGroup)
			createView.transformToGroupMessage();
		
		return createView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemViewType(int position) {
		AbsChatItemModel item = getItem(position);
		Class<? extends AbsChatItemModel> modelClass = item.getClass();
		int baseTypeIndex = mModelToBaseItemTypeIndex.get(modelClass);
		// The result is the base index of the item's class plus the factory's type for the item.
		// For example, if previews used two types, a message whose factory returns type 1 gets 2 +
		// 1 = 3.
		return baseTypeIndex + ((IChatAdapterViewFactory<AbsChatItemModel>) mModelToFactoryMap.get(modelClass)).getItemType(item);
	}

	@Override
	public int getViewTypeCount() {
		// Sum of every registered factory's type count.
		return mAccumulatedBaseItemTypeIndex;
	}
	
	public boolean isGroup() {
		return isGroup;
	}
	
	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
	
	public boolean containsId(long id) {
		for(int i = 0 ; i < this.getCount() ; i++) {
			// Linear scan; rows that keep the default getId of 0 match an id of 0.
			if(getItem(i).getId() == id) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsTransientId(Long id) {
		for(int i = 0 ; i < this.getCount() ; i++) {
			// Scans every row; id must be non-null and every row must return a message.
			if(id.equals(getItem(i).getMessage().getLocalTransientId())) {
				return true;
			}
		}
		return false;
	}
	
	public boolean updatePreview(PreviewDescriptor item) {
		boolean retval = false;
		String lookupKey = item.getLookupKey();
		// Relies on the map being current; an unknown key leaves the list untouched and returns
		// false.
		Integer index = mIndexLookupMap.get(lookupKey);
		if (index != null) {
			
			AbsChatItemModel oldItemAtPosition = this.getItem(index);
			// The new preview keeps the sender display name from the row it replaces.
			item.getMessage().setSenderDisplayName(oldItemAtPosition.getMessage().getSenderDisplayName());
			super.remove(oldItemAtPosition);
			// Removing and then inserting at the same index keeps the row's position.
			super.insert(item, index);
			
			rebuildLookupMap();
			retval = true;
		}
		
		return retval;
	}
}
