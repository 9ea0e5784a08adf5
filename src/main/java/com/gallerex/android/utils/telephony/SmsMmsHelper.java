/*
 * Reads SMS conversations from the telephony content providers, turns them into the app's message
 * model, and writes SMS rows back into the system store. loadThreadIds lists single-recipient
 * threads, newest first. loadAllMessages turns one thread's rows into text MessageDescriptors that
 * share one SMS channel and sender address. saveSms inserts a row under the thread id obtained for
 * the recipient. Both loaders accept a positive date limit, which restricts results to rows
 * strictly older than it, and a positive count, which caps the batch.
 */
package com.gallerex.android.utils.telephony;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageAddressDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.JSON.messages.helperClasses.MessageAddress;
import com.gallerex.android.utils.JSON.user.UserId;
import com.gallerex.android.utils.Logger;

import java.util.ArrayList;

public class SmsMmsHelper {
	private static final String TAG = "SmsMmsHelper";
	/**
	 * Newest first; both loaders append a limit clause to this order string.
	 */
	private static final String DEFAULT_SORT_ORDER = "date DESC";
	
	private static final String[] THREAD_ID_PROJECTION =
	{
	    "thread_id"
	};
	
	private static final String[] THREADS_PROJECTION =
	{
	    "_id",
	    "recipient_ids", 
	    "date"
	};
	
	private static final String[] MESSAGES_PROJECTION =
	{ 
	    "_id",
	    "address",
	    "body",
	    "date",
	    "person",
	    "person", 
	    "status",
	    "subject",
	    "type"
	};
	
	/**
	 * A failure on one row is logged and that row is skipped; any other failure is logged and the
	 * ids collected so far are returned, so the result is never null.
	 */
	public static ArrayList<Long> loadThreadIds(int countLimit, long dateLimitMs) 
	{
	    long loadStart = System.currentTimeMillis();
	    ArrayList<Long> threads = new ArrayList<Long>();
	    
        Cursor cursor = null;
        try
        {
            // A zero or negative date limit gives a null selection, so no date filter is applied.
            String date = dateLimitMs > 0 ? "date<" + dateLimitMs : null;
        	
            // Appending the limit to the sort order makes the provider's SQL end in ORDER BY with
            // a LIMIT; for example, countLimit 20 gives "date DESC limit 20", and 0 adds nothing.
            String linit = countLimit > 0 ? (" limit " + Integer.toString(countLimit)) : "";
            
            ContentResolver cr = InviApplication.contentResolver();
            
            cursor = cr.query(SmsMmsConst.Threads.CONTENT_URI, THREADS_PROJECTION, date, 
                                                   null, DEFAULT_SORT_ORDER + linit);
            // Empty result
            if ( !cursor.moveToFirst()) 
            {
                return threads;
            }
            
            int count = 0;
            do
            {
				try
				{
					long threadId = cursor.getLong(0);
	
                    // recipient_ids is a space-separated id list, so a trimmed value with no space
                    // names exactly one recipient.
                    String rids = cursor.getString(1);
                    // Skip threads with more than one recipient
                    if ( rids != null  &&  !rids.trim().contains(" ") )
                    {
                        threads.add(Long.valueOf(threadId));
                        if (countLimit > 0)
                        {
                            count++;
                            // Group threads skipped above still count against the query's LIMIT,
                            // so fewer than countLimit ids can come back even when more
                            // single-recipient threads exist.
                            if (count >= countLimit)
                            {
                                break;
                            }
                        }
                    }
                }
                catch ( Exception e )
                {
                    Logger.e ( TAG, e );
                }
                
            } while (cursor.moveToNext() );
            
        }
        catch (Exception e)
        {
            // TODO handle exception
            Logger.e ( TAG, e );
        } finally {
        	if ( cursor != null )
        	{
        		cursor.close();
        	}
        	// Runs in finally, so the timing is logged on the early empty return and after
        	// failures as well.
        	Logger.i(TAG, "It took " + (System.currentTimeMillis() - loadStart) + " millis to load " + threads.size() + " threads");
        }

        return threads;
	}
	
	/**
	 * The number serves as both phone and username; through PhoneContactsCache the display name
	 * falls back to the number when no contact name is found, and is empty for an empty number.
	 */
	public static UserId createUserForPhoneNumber(String phoneNumber) {
		UserId builder = (UserId) UserId.newBuilder();
        builder.setDisplayName(PhoneContactsCache.getDisplayNameForPhoneNumber(phoneNumber));
        builder.setPhone(phoneNumber);
        builder.setUserName(phoneNumber);
        return builder;
	}
	
	public static MessageAddressDescriptor createMessageAddressForPhoneNumber(String phoneNumber) {
		MessageAddress messageAddressBuilder = (MessageAddress) MessageAddress.newBuilder();
        UserId userBuilder = createUserForPhoneNumber(phoneNumber);
        messageAddressBuilder.addUser(userBuilder);
        MessageAddressDescriptor addressDescriptor = new MessageAddressDescriptor(messageAddressBuilder);
        return addressDescriptor;
	}
	
	/*
	 * Loads chat messages for thread
	 */
	public static ArrayList<MessageDescriptor> loadAllMessages(long threadId, long timeLastMs, int numMessagesLoad) {
		
		Logger.d(TAG, "loadAllMessages threadId=" + threadId);
		
		ArrayList<MessageDescriptor> messages = new ArrayList<MessageDescriptor>();
		Cursor cursor = null;
		try
		{
			ContentResolver cr = InviApplication.contentResolver();
			
			String date = timeLastMs > 0 ? "date<" + timeLastMs : null;
        	
            String linit = numMessagesLoad > 0 ? (" limit " + Integer.toString(numMessagesLoad)) : "";
            
			// Appending the thread id to the conversations URI limits the query to that one
			// thread.
			Uri uri = ContentUris.withAppendedId(SmsMmsConst.MmsSms.CONTENT_CONVERSATIONS_URI, threadId);
												
			cursor = cr.query (uri, MESSAGES_PROJECTION, date, null, DEFAULT_SORT_ORDER + linit);
			if (!cursor.moveToFirst())
			{
				return messages;
			}
			
			MessageChannel channel = null;
			MessageAddressDescriptor addressDescriptor = null;
			
			int idColumnNumber = cursor.getColumnIndexOrThrow("_id");
			int addressColumnNumber = cursor.getColumnIndexOrThrow("address");
			int bodyColumnNumber = cursor.getColumnIndexOrThrow("body");
			int dateColumnNumber = cursor.getColumnIndexOrThrow("date");
			int typeColumnNumber = cursor.getColumnIndexOrThrow("type");
			
			do
			{
				try {
					String phoneNumber = cursor.getString(addressColumnNumber);
					
					// The channel and address are built once, from the first row with a non-null
					// address, and reused for every later row; rows before that one are skipped.
					if (channel == null && phoneNumber != null)
					{
						channel = MessageChannel.createSmsChannel(phoneNumber, false);
						addressDescriptor = SmsMmsHelper.createMessageAddressForPhoneNumber(phoneNumber);
					}
					
					if (channel == null)
					{
						// continue in a do-while jumps to the loop condition, so moveToNext still
						// advances the cursor.
						continue;
					}
					
					String body = cursor.getString(bodyColumnNumber);
					if (body == null || body.length() == 0)
					{
						continue;
					}
					
					long id = cursor.getLong(idColumnNumber);
					long messageDate = cursor.getLong(dateColumnNumber);
					int type = cursor.getInt(typeColumnNumber);
					
					// Type 2 is a sent message
					boolean isOutgoing = type == 2;
					// For example, type 2 gives a null destination and DELIVERED status, while
					// type 1 or any other value is treated as incoming, with the number as
					// destination and RECEIVED status.
					String destination = isOutgoing ? null : phoneNumber;
					
					MessageDescriptor messageDescriptor = 
							MessageFactory.newTextMessage(destination, body, channel, messageDate, null, null);
					
					// The provider's row id is kept as the external id, which links the descriptor
					// back to its SMS row.
					messageDescriptor.setExternalId(id);
					messageDescriptor.setCreationTime(messageDate);
					
					MessageDescriptor.MessageDeliveryStatus deliveryStatus = isOutgoing ?  MessageDescriptor.MessageDeliveryStatus.DELIVERED : 
																	     MessageDescriptor.MessageDeliveryStatus.RECEIVED;
					messageDescriptor.setDeliveryStatus(deliveryStatus);
					
					messageDescriptor.setIncomingMessageAddress(addressDescriptor);
					// The thread takes its title from the message's sender name: the contact's name or number.
					messageDescriptor.setSenderDisplayName(addressDescriptor.getDisplayName());
					
					messages.add(messageDescriptor);
				} catch (Exception e) {
					//TODO handle
					Logger.e(TAG, e);
				}
				
			} while (cursor.moveToNext());
		}
		catch (Exception e) {
			//TODO handle
			Logger.e(TAG, e);
		} finally {
			if ( cursor != null ) 
			{
				cursor.close();
			}
		}
		
		// Rows come in provider order, newest first; an empty list can mean no rows, no usable
		// rows, or a failed query.
		return messages;
	}
	
	/**
	 * smsType is stored as given and read is written as 1 or 0. The thread id is resolved before
	 * the insert so the row joins the recipient's conversation, and the Uri returned is whatever
	 * the provider's insert returns.
	 */
	public static Uri saveSms(MessageAddressDescriptor toAddressDescriptor, final MessageDescriptor message, int smsType, boolean read) {
		
	    ContentValues values = new ContentValues();
		
		values.put("body", message.getText());
		long date = message.getCreationTime();
		values.put("date", date);
		values.put("type", smsType);
		values.put("read", read ? 1 : 0);
		
		long threadId = getThreadIdForAddress(toAddressDescriptor);
		values.put("thread_id", threadId);
		
		ContentResolver cr = InviApplication.contentResolver();
		
		return cr.insert(SmsMmsConst.Sms.CONTENT_URI, values);
	}
	
	public static long getThreadIdForAddress(MessageAddressDescriptor messageAddressDescriptor) {
		return SmsMmsConst.Threads.getOrCreateThreadId(InviApplication.getInstance(), messageAddressDescriptor.getParticipantyUsernamesSet());
	}
	
}
