/*
 * Resolves phone numbers, display names and contact photos from the Android content providers and
 * keeps the results in process-wide static maps. Canonical ids become numbers through the mms-sms
 * canonical-address provider. Numbers become a display name and contact id through a PhoneLookup
 * query. The photo lookup reuses the cached contact id and runs the name lookup first when that id
 * is missing. Successful lookups are cached, while failures and empty results are queried again on
 * the next call.
 */
package com.gallerex.android.utils.telephony;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.gallerex.android.InviApplication;
import com.gallerex.android.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Contacts cache which is used for getting / caching display name and photo
 * for the contact
 *
 */
public class PhoneContactsCache {
	
	// ===========================================================
	// Constants
	// ===========================================================
	private static final String TAG = "PhoneContactsCache";
	
	private static final String[] PHOTO_PROJECTION = 
	{
	    Photo.PHOTO
	};
	
	private static final String[] CANONICAL_ID_PROJECTION =
	{
	    PhoneLookup.NUMBER
	};
	
	private static final String[] PHONE_LOOKUP_PROJECTION =
	{
	    PhoneLookup._ID,
	    PhoneLookup.DISPLAY_NAME
	};
	
	// ===========================================================
	// Fields
	// ===========================================================
	private static HashMap<String, String> sCanonicalIdToPhoneNumberMap = 
	                                       new HashMap<String, String>();
	/**
	 * Filled only when the lookup returns a non-empty name, so numbers without a named contact are
	 * never cached here.
	 */
	private static HashMap<String, String> sPhoneNumberToDisplayNameMap = 
	                                       new HashMap<String, String>();
	/**
	 * Filled whenever the lookup finds a row, even if the name is empty, so a photo can still be
	 * found for a contact without a display name.
	 */
	private static HashMap<String, Long> sPhoneNumberToContactId = 
	                                        new HashMap<String, Long>();
	/**
	 * A reference the garbage collector has cleared counts as a missing entry and triggers a
	 * reload from the provider.
	 */
	private static HashMap<String, SoftReference<Bitmap>> sPhoneNumberToUserPhoto = 
	                            new HashMap<String, SoftReference<Bitmap>>();
	
	// ===========================================================
	// Public methods
	// ===========================================================
	public static String getPhoneNumberForCanonicalId(String canonicalId)
	{
	    // Try to get phone number form cache
	    String phoneNumber = sCanonicalIdToPhoneNumberMap.get(canonicalId);
	    
	    // Query phone number if it is not in cache
        if (phoneNumber == null)
        {
            // Try to resolve phone number for canonical id
            Cursor cursor = null;
            
            try
            {
                // The canonical id is appended to the path as given; the first row's single
                // projected column holds the number.
                Uri uri = Uri.parse("content://mms-sms/canonical-address/" + canonicalId);
                cursor = InviApplication.contentResolver().query(uri, CANONICAL_ID_PROJECTION,
                        null, null, null);
                
                if (cursor.moveToFirst())
                {
                    phoneNumber = cursor.getString(0);
                    // An empty number is turned into null and not cached, so callers see the same
                    // null as for a missing row.
                    if (phoneNumber != null  &&  phoneNumber.length() > 0)
                    {
                        sCanonicalIdToPhoneNumberMap.put(canonicalId, phoneNumber);
                    }
                    else
                    {
                        phoneNumber = null;
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure, including a null cursor from the query, makes the method return
                // null and leaves the cache unchanged.
                phoneNumber = null;
                // TODO handle exception
                Logger.e(TAG, e);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        
	    return phoneNumber;
	}
	
	/**
	 * Only the name and contact id are dropped, so the next name lookup queries the provider
	 * again; cached photos and canonical-id entries stay.
	 */
	public static void clearCacheEntryForPhoneNumber(String phoneNumber) {
		sPhoneNumberToDisplayNameMap.remove(phoneNumber);
		sPhoneNumberToContactId.remove(phoneNumber);
	}
	
	/**
	 * Get display name for phone number
	 * @param phoneNumber
	 * @return display name for phone number or phone number, if the name is unknown
	 */
	public static String getDisplayNameForPhoneNumber(String phoneNumber)
	{
		// Null or empty input returns an empty string without touching the provider.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return "";
		}
		
		// Try to get user name form cache
		String userName = sPhoneNumberToDisplayNameMap.get(phoneNumber);
		
		if (userName == null)
		{
			Cursor cursor = null;
			try
			{
				// Load contact id for phone number
				Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
				// The number is URI-encoded before being appended to PhoneLookup's filter URI, and
				// only the first matching row is used.
				cursor = InviApplication.contentResolver().query(contactUri, PHONE_LOOKUP_PROJECTION, null, null, null);
				if (cursor.moveToFirst())
				{
					Long contactIdValue = cursor.getLong(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
					// The id is cached before the name is checked, so getContactPhotoByPhoneNumber
					// can use it even when the name falls back to the number.
					sPhoneNumberToContactId.put(phoneNumber, contactIdValue);
					userName = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
					if (userName != null && userName.length() > 0) 
					{
						sPhoneNumberToDisplayNameMap.put(phoneNumber, userName);
					}
					else
					{
						// The fallback name is the number itself and is not cached, so the
						// provider is queried again on every call for this number.
						userName = phoneNumber;
					}
				}
				else
				{
					userName = phoneNumber;
				}
			}
			catch(Exception e)
			{
				// TODO handle exception
				userName = phoneNumber;
				Logger.e(TAG, e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return userName;
	}
	
	public static Bitmap getContactPhotoByPhoneNumber(String phoneNumber)
	{
		// Try to get user photo form cache
		
		Bitmap userPhoto = null;
		
		{
			SoftReference<Bitmap> userPhotoSf = sPhoneNumberToUserPhoto.get(phoneNumber);
			if (userPhotoSf == null  ||  userPhotoSf.get() == null)
			{
				Long contactId = sPhoneNumberToContactId.get(phoneNumber);
				if (contactId == null)
				{
					// Called only to fill sPhoneNumberToContactId, and its returned name is
					// discarded; if no contact matches, the id stays null and the method returns
					// null.
					getDisplayNameForPhoneNumber(phoneNumber);
					contactId = sPhoneNumberToContactId.get(phoneNumber);
				}
			
				if (contactId != null)
				{
					userPhoto = getPhotoForContactId(contactId);
					
					if (userPhoto != null)
					{
						// Only a decoded bitmap is cached, so contacts without a photo are queried
						// again on each call.
						sPhoneNumberToUserPhoto.put(phoneNumber, new SoftReference<Bitmap>(userPhoto));
					}
				}
			}
			else
			{
				userPhoto = userPhotoSf.get();
			}
		}
		
		return userPhoto;
	}
	
	// ===========================================================
	// Private methods
	// ===========================================================
	private static Bitmap getPhotoForContactId(long contactId)
	{
		Bitmap result = null;
		Cursor photoCursor = null;
		try
		{
			// Builds the contact's photo sub-URI under Contacts.CONTENT_URI; the first row's blob
			// holds the stored image bytes.
			Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			Uri contactPhotoUri = Uri.withAppendedPath(photoUri, Contacts.Photo.CONTENT_DIRECTORY);
			
			photoCursor = InviApplication.contentResolver().query(contactPhotoUri, PHOTO_PROJECTION, null, null, null);
			
			if (photoCursor.moveToFirst())
			{
				byte[] array = photoCursor.getBlob(0);
				// decodeByteArray returns null for bytes it cannot decode, and a null blob throws
				// on array.length and is caught below, so both cases return null.
				result = BitmapFactory.decodeByteArray(array, 0, array.length);
			}
		}
		catch (Exception e) 
		{
			// TODO handle exception
			Logger.e(TAG, e);
		}
		finally 
		{
			if (photoCursor != null)
			{
				photoCursor.close();
			}
		}
		return result;
	}
}
