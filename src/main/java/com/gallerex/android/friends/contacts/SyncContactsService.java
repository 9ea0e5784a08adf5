/*
 * Keeps the app's local contacts table in step with the phone's contacts and asks the server which
 * numbers belong to app users. Intents are handled one at a time on the IntentService worker
 * thread. A full sync copies device phone rows and emails into the contacts and contact_emails
 * tables in one transaction. It then posts the numbers that still have no user id, one by one or
 * in a single bulk request, and stores any user ids that come back. Numbers already posted are
 * kept in a shared-preferences set so that later runs skip them.
 */
package com.gallerex.android.friends.contacts;

import android.accounts.Account;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashSet;
import com.gallerex.android.utils.contacts.ContactBatchOperations;
import com.gallerex.android.utils.contacts.ContactUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncContactsService extends IntentService {
	public static final String TAG = SyncContactsService.class.getName();
	/**
	 * Name of the stored set of numbers already posted. A number joins it only after a response
	 * code from 200 to 399, so a failed post is tried again on the next run.
	 */
	public static final String SENT_PHONE_NUMBERS_PREF = "sent_phone_numbers";
	
	private BroadcastReceiver shutdownReceiver;
	
	/**
	 * Column index of phone_number. It is looked up from the first non-empty cursor in syncUIDs
	 * and reused by later calls on this instance.
	 */
	private Integer indexPhoneNumber;

	public SyncContactsService() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The receiver is registered in onCreate and unregistered in onDestroy. A shutdown
		// broadcast only calls stopSelf.
		shutdownReceiver = new BroadcastReceiver() {@Override public void onReceive(Context c, Intent i) {stopSelf();}};
		registerReceiver(shutdownReceiver, new IntentFilter(IntentConsts.ACTION_SHUTDOWN_CONTACTS_SYNC));
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(shutdownReceiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Device contacts are synced before syncUIDs so that numbers newly inserted with no
		// invi_uuid are part of the upload. The first-sync flag is set and the photo sync started
		// only after both steps return.
		if (IntentConsts.ACTION_SYNC_CONTACTS.equals(action)) {
			syncContacts(intent.getBooleanExtra(IntentConsts.EXTRA_WIPE, false));
			syncUIDs();
			
			Settings.setFirstContactsSyncComplete(true);
			
			// Start up the PhotoSyncService
			startService(new Intent(this, PhotoSyncService.class));
		} else if (IntentConsts.ACTION_SYNC_NOUPLOAD.equals(action)) {			
			// Runs the same local sync, with no upload and no photo sync.
			syncContacts(intent.getBooleanExtra(IntentConsts.EXTRA_WIPE, false));
		} else if (IntentConsts.ACTION_SYNC_SINGLE.equals(action)) {
			syncSingle(intent);			
		}
	}
	
	/**
	 * Stores one number-to-user-id pair taken from the intent extras, then makes sure the phone's
	 * Contacts has a raw contact for that user.
	 */
	private void syncSingle(Intent intent) {
		String phoneNumber = intent.getStringExtra(IntentConsts.EXTRA_PHONE_NUMBER);
		String userId = intent.getStringExtra(IntentConsts.EXTRA_USER_ID);
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("phone_number", phoneNumber);
		values.put("invi_uuid", userId);
		String where = String.format("%s = ?", "phone_number");
		String[] whereArgs = new String[] { phoneNumber };
		try {
			db.beginTransaction();
			// An insert with CONFLICT_IGNORE followed by an update by phone_number acts as an
			// upsert: a new number gets a row, and an existing row gets its invi_uuid overwritten.
			db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			db.update("contacts", values, where, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			// Ending the transaction without setTransactionSuccessful rolls it back, so if the
			// insert or update fails the table is left unchanged.
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		insertRawContact(phoneNumber, userId);
	}
	
	/**
	 * Collects the numbers whose contacts row has no invi_uuid and that are not in the sent set,
	 * and uploads them only if at least one remains.
	 */
	private void syncUIDs() {
		SQLiteDatabase db = DatabaseHelper.getInstance()
				.getWritableDatabase();
		boolean success = false;
		ArrayList<String> numbersToSend = null;
		Cursor cursor = null;
		final SharedPreferencesHashSet sentNumbers = new SharedPreferencesHashSet(this, SENT_PHONE_NUMBERS_PREF, true);

		try {
			final String[] projection = new String[] { "phone_number" };
			final String selection = String.format("%s IS NULL",
					"invi_uuid");

			cursor = db.query("contacts", projection, selection, null,
					/* groupBy */null, /* having */null, /* orderBy */null);
			if (cursor.moveToFirst()) {
				if (this.indexPhoneNumber == null) {
					this.indexPhoneNumber = cursor
							.getColumnIndex("phone_number");
				}
				
				// skip numbers we've already sent
				ArrayList<String> tmp = new ArrayList<String>();
				do {
					String phoneNumber = cursor.getString(indexPhoneNumber);
					if (!sentNumbers.contains(phoneNumber)) {
						tmp.add(phoneNumber);
					}
				} while (cursor.moveToNext());
				
				// Example: three unmatched rows, two of them already sent, give tmp a size of one,
				// and that number is uploaded. If all three were sent, tmp is empty and no request
				// is made.
				if (tmp.size() > 0) {
					numbersToSend = tmp;
					success = true;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (success) {
			uploadNumbers(numbersToSend);
		}
	}

	/**
	 * Settings.didUploadAddressBook decides the request shape. Once the address book has gone up,
	 * each unsent number is posted on its own. Before that, all numbers go in one bulk request,
	 * and a successful bulk request sets that flag.
	 */
	private void uploadNumbers(Collection<String> numbersToSend) {
		final SharedPreferencesHashSet sentNumbers = new SharedPreferencesHashSet(this, SENT_PHONE_NUMBERS_PREF, true);
		if (Settings.didUploadAddressBook()) {
			for (String num : numbersToSend) {
				if (!sentNumbers.contains(num)) {
					JSONObject body = new JSONObject();
					try {
						body.put("phoneNumber", num);
						ServerRequestFactory.ServerPostRequest request = (ServerRequestFactory.ServerPostRequest) InviApplication
								.getInstance()
								.getServerRequestFactory()
								.newPostRequest(
										"https://contacts-api.example/v3/contacts",
										body.toString()).sign();
						// A number counts as sent only when execute returns true and the code is
						// from 200 to 399, so 204 counts and 404 does not. The set is saved after
						// each number rather than once at the end.
						if (request.execute()) {
							int responseCode = request.getResultCode();
							if (responseCode >= 200 && responseCode < 400) {
								sentNumbers.add(num);
								sentNumbers.save();
								JSONObject response = new JSONObject(request.getResponse());
								String userId = response.optString("userId");
								// When userId is blank or missing, the number stays marked as sent
								// but no contact is saved.
								if (StringUtils.isNotBlank(userId)) {
									saveContact(DatabaseHelper.getInstance().getWritableDatabase(), num, userId);
								}
							}
						}
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage());
					} catch (ServerRequestFactory.NoCredentialsException e) {
						Log.d(TAG, e.getMessage());
					}
				}
			}
		} else {
			try {
				// Array position matters, because the server's userIds object is keyed by each
				// number's index in this array.
				JSONArray body = new JSONArray();
				for (String num : numbersToSend) {
					JSONObject ele = new JSONObject();
					try {
						ele.put("phoneNumber", num);
						body.put(ele);
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage());
					}
				}
				ServerRequestFactory.ServerPostRequest request = (ServerRequestFactory.ServerPostRequest) InviApplication
						.getInstance()
						.getServerRequestFactory()
						.newPostRequest(
								"https://contacts-api.example/v3/contacts/bulk",
								body.toString()).sign();
				if (request.execute()) {
					int responseCode = request.getResultCode();
					if (responseCode >= 200 && responseCode < 400) {
						// Every posted number is marked as sent, whether or not the server
						// returned a user id for it.
						for (String num : numbersToSend) {
							sentNumbers.add(num);
						}
						sentNumbers.save();
						Settings.setAddressBookSent(true);

						HashMap<String, String> resultMap = new HashMap<String, String>();
						try {
							JSONObject response = new JSONObject(request
									.getResponse());
							JSONObject userIds = response
									.optJSONObject("userIds");
							if (userIds != null) {
								// keys are indexes into the request body array
								Iterator<String> iter = userIds.keys();
								// Example: for a body of [{"phoneNumber":"A"},{"phoneNumber":"B"}]
								// and userIds {"1":"u7"}, B maps to u7 and A gets no entry.
								while (iter.hasNext()) {
									String key = iter.next();
									String userId = userIds.getString(key);
									String phoneNumber = body.getJSONObject(
											Integer.valueOf(key))
											.getString("phoneNumber");
									resultMap.put(phoneNumber, userId);
								}
							}
						} catch (JSONException e) {
							// When the response is malformed, resultMap keeps whatever entries
							// were read before the error.
							Log.d(TAG, e.getMessage());
						}

						// All user ids are saved in one transaction, and the refresh broadcast is
						// sent only when that transaction commits.
						if (resultMap.size() > 0) {
							boolean transactionSuccess = false;
							SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
							try {
								db.beginTransaction();
								for (Map.Entry<String, String> entry : resultMap.entrySet()) {
									saveContact(db, entry.getKey(), entry.getValue());
								}
								db.setTransactionSuccessful();
								transactionSuccess = true;
							} finally {
								if (db.inTransaction()) {
									db.endTransaction();
								}
								if (transactionSuccess) {
									sendBroadcast(new Intent(IntentConsts.ACTION_REFRESH_CONTACTS));
								}
							}
						}
					}
				}
			} catch (ServerRequestFactory.NoCredentialsException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Returns the number of rows updated. It is 0 when no contacts row has this number, because
	 * no contacts row is inserted here.
	 */
	private int saveContact(SQLiteDatabase db, String phone, String userId) {
        final ContentValues values = new ContentValues();	                                
		values.put("phone_number", phone);                               
        values.put("invi_uuid", userId);                                   
        final String where = String.format("%s = ?", "phone_number"); 
        final String[] whereArgs = new String[] {phone};       
        // The raw contact is added before the table update, so it is created even when the update
        // matches no row.
        insertRawContact(phone, userId);
	    return db.update("contacts", values, where, whereArgs);
	}	

	/**
	 * The app user's raw contact under the app's account in the phone's Contacts, with its "Write a
	 * message" row, unless the user has one already.
	 */
	private void insertRawContact(String phone, String userId) {
		// A result of -1 means no raw contact exists for this user id. Only then is one inserted,
		// under an account named after the stored user name.
		if (ContactUtils.getRawInviContactId(this, userId) == -1) {
			new ContactBatchOperations(this, new Account(Settings.getUserName(), "com.gallerex.android.account"), 0).insertUser(userId, phone, null);
		}
	}
	
	/**
	 * Copies device phone rows into the contacts table, optionally wiping both tables first. A
	 * refresh is broadcast once the transaction ends without an exception.
	 */
	private void syncContacts(boolean wipe) {
		final long now = System.currentTimeMillis();		
		final List<Contact> deviceContacts = getDeviceContacts();
		// getDeviceContacts returns null when the phone has no phone rows. In that case nothing is
		// written, not even the wipe.
		final boolean success = (deviceContacts != null);
		Log.d(TAG, "Fetching contacts from content provider took: "
                + (System.currentTimeMillis() - now) + "ms. "
                + "Total items fetched: "
                + (success ? deviceContacts.size() : 0));
		if (success) {
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			try {
				db.beginTransaction();
				// The wipe runs inside the same transaction, so a failure during the refill rolls
				// the deletes back too.
				if (wipe) {
					db.delete("contacts", /* where */null, null);
					db.delete("contact_emails", /* where */null, null);
				}
                for (Contact contact : deviceContacts) {
                	final ContentValues values = new ContentValues();
                    values.put("lookup_key", contact.lookupKey);
                    values.put("phone_number", contact.number);
                    values.put("display_name", contact.displayName);
                    values.put("photo_uri", contact.photoUri);
                    values.put("from_device", "1");
                    // This upsert by phone_number makes two device rows with the same normalized
                    // number share one table row. The later row's name, lookup key and photo win.
                    db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    
                    final String where = String.format("%s = ?", "phone_number");
                    final String[] whereArgs = new String[] {contact.number};
                    db.update("contacts", values, where, whereArgs);
					
					// Emails for a lookup key are replaced only when the contact has at least one
					// email. For a contact with none, any existing contact_emails rows are kept.
					if (contact.emails != null) {
						String emailWhere = String.format("%s = ?", "lookup_key");
						String[] emailArgs = new String[] {contact.lookupKey};
						db.delete("contact_emails", emailWhere, emailArgs);
						
						for (String email : contact.emails) {
							ContentValues emailValues = new ContentValues();
							emailValues.put("lookup_key", contact.lookupKey);
							emailValues.put("email", email);
							db.insert("contact_emails", null, emailValues);
						}
					}
                }

				db.setTransactionSuccessful();
			} finally {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
			// This line is skipped when the transaction throws, because the exception leaves the
			// method first.
			sendBroadcast(new Intent(IntentConsts.ACTION_REFRESH_CONTACTS));
		}
	}
	
	/**
	 * Reads every row of the device Contacts phone table, building one Contact per phone number
	 * with the number normalized, then attaches emails. Returns null when there are no rows.
	 */
	private List<Contact> getDeviceContacts() {
		List<Contact> result = null;

		Uri uri = Phone.CONTENT_URI;
		final String[] projection = new   String[] { 
                Phone.LOOKUP_KEY,
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Phone.PHOTO_URI,
                Phone.CONTACT_ID,
        };
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, projection, null, null, null);
			if (c.moveToFirst()) {
				final int indexLookupKey = c.getColumnIndex(Phone.LOOKUP_KEY);
				final int indexDisplayName = c.getColumnIndex(Phone.DISPLAY_NAME);
				final int indexNumber = c.getColumnIndex(Phone.NUMBER);
				final int indexPhotoUri = c.getColumnIndex(Phone.PHOTO_URI);
				final int indexContactId = c.getColumnIndex(Phone.CONTACT_ID);
				
				final HashSet<String> cids = new HashSet<String>();
				final ArrayList<Contact> tmp = new ArrayList<Contact>();
				// A person with two numbers yields two Contact objects that share the same
				// contactId and lookup key.
				do {
					final String lookupKey = c.getString(indexLookupKey);
					final String displayName = c.getString(indexDisplayName);
					final String number = c.getString(indexNumber);
					final String photoUri = c.getString(indexPhotoUri);
					final String contactId = c.getString(indexContactId);
					
					final Contact contact = new Contact();
					contact.contactId = contactId;
					contact.lookupKey = lookupKey;
					contact.displayName = displayName;
					contact.number = ContactUtils.normalizePhoneNumber(number);
					contact.photoUri = photoUri;
					
					cids.add(contactId);
					tmp.add(contact);
				} while (c.moveToNext());
				
				// Emails are fetched in a separate query and matched by contact id
				fetchEmails(tmp, cids);
				
				result = tmp;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}
	
	/**
	 * Queries the emails of contacts that have a phone number. Each address is appended to every
	 * Contact whose contactId matches, so a person with two numbers gets the address on both
	 * entries.
	 */
	private void fetchEmails(Collection<Contact> contacts, Set<String> cids) {
		Uri uri = Email.CONTENT_URI;
		String[] projection = new String[] {
			Email.CONTACT_ID,
			Email.ADDRESS,
		};
		String selection = String.format("%s = ?", Email.HAS_PHONE_NUMBER);
		String[] selectionArgs = new String[] { "1" };
		
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (c.moveToFirst()) {
				final int indexContactId = c.getColumnIndex(Email.CONTACT_ID);
				final int indexAddress = c.getColumnIndex(Email.ADDRESS);
				
				do {
					String contactId = c.getString(indexContactId);
					String address = c.getString(indexAddress);
					
					// The set lookup skips addresses of contacts not read above before the linear
					// scan over all contacts, which runs once for each matching email.
					if (cids.contains(contactId)) {
						for (Contact contact : contacts) {
							if (contact.contactId.equals(contactId)) {
								if (contact.emails == null) {
									contact.emails = new ArrayList<String>();
								}
								contact.emails.add(address);
							}
						}
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * A plain holder filled by getDeviceContacts. emails stays null unless fetchEmails found at
	 * least one address.
	 */
	private class Contact {
		public String contactId;
		public String lookupKey;
		public String displayName;
		public String number;
		public String photoUri;
		public ArrayList<String> emails;
	}
}
