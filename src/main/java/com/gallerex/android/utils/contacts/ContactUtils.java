/*
 * Reads the device contacts provider to turn phone numbers into display names, contact ids and
 * photos, finds raw contacts that belong to the app's own sync account, and builds UserDescriptor
 * lists from phone and email rows. Phone numbers are normalized with libphonenumber, using the
 * user's locale from Settings as the default region. normalizePhoneNumber feeds
 * getAllContactsWithPhoneNumbersFlat, and lookupContactId feeds both photo getters. Two pieces of
 * static state are shared: one PhoneNumberUtil instance and a ReentrantLock that getContactsLock
 * hands out. Every query closes its cursor in a finally block.
 */
package com.gallerex.android.utils.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gallerex.android.InviApplication;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class ContactUtils {

    private static final String TAG = "ContactUtils";

    /**
     * Selection for raw contacts whose SYNC2 column holds a given app user id; getRawInviContactId
     * binds the single placeholder.
     */
    private static final String WHERE_USERNAME = Columns.INVI_ID + "=?";

    /**
     * Shared libphonenumber instance that normalizePhoneNumber uses for parsing, validation and
     * formatting.
     */
    private static PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Projects only the contact _ID column, so lookupContactId can read it at position 0.
     */
    private static final String[] ID_PROJECTION = new String[] { ContactsContract.Contacts._ID };

    /**
     * No method in this class acquires this lock; callers that need to serialize contact work get
     * it through getContactsLock and lock it themselves.
     */
    private static ReentrantLock mContactsLock = new ReentrantLock();

    /**
     * Should only be called from other threads than the main one
     */
    public static String getContactDisplayNameByPhone(String number) {
        // Stays null when the number is empty, when no row matches, or when the query throws.
        String name = null;
        if (!StringUtils.isEmpty(number)) {
            Cursor cursor = null;
            try {
                // The selection is an exact string comparison on NUMBER, so a number stored as
                // "555 0100" does not match a query for "5550100".
                cursor = InviApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { number }, null);

                // The contact search may return empty result
                boolean contactFound = cursor.moveToFirst();
                if (!contactFound) {
                    return name;
                }

                // When several contacts share the number, the first row returned by the provider
                // supplies the name.
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Projections for querying the app's raw contacts. createUserDescriptor reads columns by
     * position, so it needs PROJECTION_WITH_PHONE or PROJECTION_WITH_NAME, where index 1 is
     * INVI_ID and index 2 is PHONE.
     */
    public static class QueryAllInviUsers {
        public static final String[] PROJECTION_ID = {
                Columns._ID
        };

        public static final String[] PROJECTION_PHONE = {
                Columns.PHONE
        };

        public static final String[] PROJECTION_WITH_PHONE = {
                Columns._ID, Columns.INVI_ID, Columns.PHONE
        };

        public static final String[] PROJECTION_WITH_NAME = {
                Columns._ID, Columns.INVI_ID, Columns.PHONE, Columns.DISPLAY_NAME
        };

        private QueryAllInviUsers() {
        }

        /**
         * The PHONE column must be non-null because it is dereferenced without a check.
         */
        public static UserDescriptor createUserDescriptor(Cursor cursor) {
            UserDescriptor desc = new UserDescriptor();
            desc.username = cursor.getString(1);
            // Drops one leading plus sign, e.g. "+15550100" becomes "15550100"; other values pass
            // through unchanged.
            desc.phone = cursor.getString(2).startsWith("+") ? cursor.getString(2).substring(1) : cursor.getString(2);
            desc.setIsKnownIfInviUser(true);
            return desc;
        }
    }

    /**
     * Maps the app's fields onto raw contact columns: SYNC2 holds the app user id and SYNC1 holds
     * the phone, while _ID and DISPLAY_NAME are the standard contact columns.
     */
    public static class Columns {

        public final static String _ID = ContactsContract.Contacts._ID;

        public final static String INVI_ID = ContactsContract.RawContacts.SYNC2;

        public final static String PHONE = ContactsContract.RawContacts.SYNC1;

        public final static String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    }



    /**
     * Raw contacts URI limited to the app account, as getRawInviContactId queries it.
     */
    public static final Uri getInviAccountUri() {
        return getInviAccountUri(ContactsContract.RawContacts.CONTENT_URI);
    }

    /**
     * The ACCOUNT_NAME and ACCOUNT_TYPE query parameters tell the provider to return only raw
     * contacts of that account. The current user name from Settings serves as the account name.
     */
    public static final Uri getInviAccountUri(final Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                ContactsContract.RawContacts.ACCOUNT_NAME,
                Settings.getUserName()).appendQueryParameter(
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                "com.gallerex.android.account").build();
    }

    /**
     * Normalize a phone number
     *
     * @param phoneNumber
     * @return normalized phone number non-null or null if locale or phone number parameter is null
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        // The locale key acts as the default region, so numbers written without a country code are
        // read as local to it.
        String localeKey = Settings.getUserLocale();

        String normalizedPhoneNumber = null;

        // Need locale
        if (localeKey != null && phoneNumber != null) {
            Phonenumber.PhoneNumber numberProto = null;
            try {
                numberProto = mPhoneUtil.parse(phoneNumber, localeKey);
            }
            catch (NumberParseException e) {
                Log.e(TAG, e.getMessage());
                // Return raw phone number if it cannot be parsed properly
                return phoneNumber;
            }
            // A number valid for the region is formatted to E.164 and stripped to digits, e.g.
            // "+14155550100" becomes "14155550100".
            if (mPhoneUtil.isValidNumberForRegion(numberProto, localeKey)) {
                normalizedPhoneNumber = mPhoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164).replaceAll("[^0-9]",
                        "");
            }
            else {
                // For a number the region does not accept, only its own digits are kept, e.g.
                // "(555) 01-00" becomes "5550100", with no country code added.
                normalizedPhoneNumber = phoneNumber.trim().replaceAll("[^0-9]", "");
            }
        }

        return normalizedPhoneNumber;
    }

    /**
     * Get the raw contact id of a raw contact representing a particular Invi user
     *
     * @param context
     * @param inviId
     * @return raw contact id if it exists, -1 otherwise
     */
    public static long getRawInviContactId(Context context, String inviId) {
        // A null or empty id throws instead of returning -1.
        if (inviId == null || inviId.length() == 0) {
            throw new IllegalArgumentException();
        }

        Cursor query = null;
        try {
            // Searches only the app account's raw contacts, binding inviId to the SYNC2 selection.
            query = context.getContentResolver().query(ContactUtils.getInviAccountUri(), QueryAllInviUsers.PROJECTION_ID,
                    WHERE_USERNAME, new String[] {
                        inviId
                    }, null);

            boolean recordExists = query.moveToFirst();
            if (!recordExists) {
                return -1;
            }

            // Takes the _ID of the first matching raw contact.
            final long contactId = query.getLong(query.getColumnIndex(Columns._ID));
            return contactId;
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        // Reached only when the query threw and the exception was logged.
        return -1;
    }

    /**
     * Get contactId using the phone number
     *
     * @param phoneNumber
     * @return contactId if it exists, -1 otherwise
     */
    public static long lookupContactId(String phoneNumber) {
        long contactId = -1;
        Cursor cursor = null;
        try {
            // PhoneLookup matches by the provider's phone-number comparison instead of exact text.
            // Encoding keeps characters such as '+' or '#' inside a single path segment.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = InviApplication.contentResolver().query(lookupUri, ID_PROJECTION, null, null, null);

            boolean exists = cursor.moveToFirst();
            if (!exists) {
                return contactId;
            }
            // Uses the first contact the lookup returns; later matches are ignored.
            contactId = cursor.getLong(0);

        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Get contact uri using phone number
     *
     * @param phoneNumber
     * @return contact uri if exists (returned path extends the base contact uri, i.e. .../2135/display_photo), null otherwise
     */
    public static Uri getContactCoverPhotoUri(String phoneNumber) {
        long contactId = lookupContactId(phoneNumber);
        // An unmatched number, or a failed lookup, yields no URI.
        if (contactId == -1) {
            return null;
        }
        Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
    }

    /**
     * Below API 14 this returns null without touching the provider.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap getContactCoverPhoto(String phoneNumber) {
        Bitmap image = null;

        // Photos only available 4.0 onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            InputStream stream = null;
            try {
                Uri contactUri = getContactCoverPhotoUri(phoneNumber);
                if (contactUri == null) {
                    return image;
                }

                try {
                    AssetFileDescriptor afd = null;

                    // Opens the full-size display photo read-only. A contact without one surfaces
                    // as an IOException, which is handled by returning null.
                    afd = InviApplication.contentResolver().openAssetFileDescriptor(contactUri, "r");
                    stream = afd.createInputStream();
                }
                catch (IOException e) {
                    Logger.e(TAG, e.toString());
                    return image;
                }

                if (stream == null) {
                    return image;
                }

                // decodeStream gives null if the bytes are not a decodable image, so callers must
                // handle null even after a successful open.
                image = BitmapFactory.decodeStream(stream);
            }
            catch (Exception e) {
                Logger.e(TAG, e);
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
        return image;
    }

    /**
     * Thumbnail counterpart of getContactCoverPhoto. It resolves the contact through the same
     * phone lookup and returns null when nothing matches or no photo exists.
     */
    public static Bitmap getContactThumbPhoto(String phoneNumber) {
        Bitmap image = null;

        long contactId = lookupContactId(phoneNumber);
        if (contactId == -1) {
            return image;
        }

        InputStream stream = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // With preferHighres false, the provider stream is the contact's thumbnail photo, or
            // null when the contact has none.
            stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    InviApplication.contentResolver(), contactUri, false);

            if (stream != null) {
                image = BitmapFactory.decodeStream(stream);
            }
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }
        return image;
    }

    /**
     * Returns the one static lock, so every caller coordinates on the same object.
     */
    public static ReentrantLock getContactsLock() {
        return mContactsLock;
    }

    /**
     * Returns one descriptor per phone row, so a contact with two numbers gives two entries and
     * repeated numbers are kept. Rows equal to the user's own normalized number are left out.
     * Exceptions from the query or loop are not caught here; they propagate after the cursor is
     * closed.
     */
    public static List<UserDescriptor> getAllContactsWithPhoneNumbersFlat(Context context) {
        List<UserDescriptor> phoneNumberEntries = new ArrayList<UserDescriptor>();
        Cursor pCur = null;

        final ContentResolver contentResolver = context.getContentResolver();

        try {
            pCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER
            }, null, null, null);

            if (pCur != null && pCur.moveToFirst()) {
                final int columnIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                do {
                    String phoneNumber = pCur.getString(columnIndex);
                    // The normalized value, not the raw one, is compared with the user's own
                    // number and stored as phone.
                    String normalizedPhone = normalizePhoneNumber(phoneNumber);

                    // The comparison ignores case, though normalized values are normally digits
                    // only.
                    if (!normalizedPhone.equalsIgnoreCase(Settings.getUserNormalizedPhoneNumber())) {
                        UserDescriptor desc = new UserDescriptor();
                        // The raw text is kept alongside the normalized one.
                        desc.phoneNumberNotNormalized = phoneNumber;
                        desc.phone = normalizedPhone;
                        phoneNumberEntries.add(desc);
                    }
                }
                while (pCur.moveToNext());
            }
        }
        finally {
            if (pCur != null) {
                pCur.close();
            }
        }

        return phoneNumberEntries;
    }

    /**
     * Merges Data rows of name, phone and email types into one descriptor per contact id. Each
     * contact collects all its numbers and emails, plus a single phone and email chosen from the
     * first rows seen. Lookup keys are read only when requested.
     */
    public static List<UserDescriptor> getAllContactsThatHavePhoneNumbersWithNumbersAndEmails(final Context context,
            final boolean includeLookUpKeys) {
        List<UserDescriptor> phoneEmailEntries = new ArrayList<UserDescriptor>();
        Cursor pCur = null;

        final ContentResolver contentResolver = context.getContentResolver();

        HashMap<String, UserDescriptor> map = new HashMap<String, UserDescriptor>();

        try {
            // Start time for the load-duration log message after the loop.
            final long timebefore  = System.currentTimeMillis();

            ArrayList<String> fields = new ArrayList<String>();
            fields.add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            fields.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
            fields.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
            fields.add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            fields.add(ContactsContract.CommonDataKinds.Email.DATA);
            // PHOTO_URI is a contact-level column, so it can be read from any of the three row
            // types.
            fields.add(ContactsContract.CommonDataKinds.StructuredName.PHOTO_URI);

            if (includeLookUpKeys) {
                fields.add(ContactsContract.Contacts.LOOKUP_KEY);
            }

            // Excludes contacts named "me" and contacts without phone numbers, and keeps only
            // email, phone and structured-name rows. The bind values follow the placeholder order,
            // and rows are sorted by CONTACT_ID.
            pCur = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    fields.toArray(new String[fields.size()]),
                    ContactsContract.Contacts.DISPLAY_NAME + " !=? AND " + "has_phone_number !=0" + " AND " + "(" + ContactsContract.Data.MIMETYPE + "=? " + "OR "
                            + ContactsContract.Data.MIMETYPE + "=? " + "OR " + ContactsContract.Data.MIMETYPE + "=?)",
                            new String[] {
                    "me", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    }, ContactsContract.Data.CONTACT_ID);

            if (pCur != null && pCur.moveToFirst()) {
                final int contactIdIndex = pCur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                final int displayNameIndex = pCur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                final int mimeTypeIndex = pCur.getColumnIndex(ContactsContract.Data.MIMETYPE);
                final int phoneNumberIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                final int emailAddressIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                // -1 marks the lookup column as absent, and the row loop then skips reading it.
                final int lookUpKeyIndex = includeLookUpKeys ? pCur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) : -1;
                final int photoUriIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHOTO_URI);

                do {
                    final String contactId = pCur.getString(contactIdIndex);
                    final String mimeType = pCur.getString(mimeTypeIndex);

                    UserDescriptor userDescriptor = null;
                    // Grouping uses a map keyed by contact id string, so rows of one contact merge
                    // even if they are not adjacent.
                    final boolean contactIdExists = map.containsKey(contactId);
                    if (contactIdExists) {
                        userDescriptor = map.get(contactId);
                    }
                    else {
                        userDescriptor = new UserDescriptor();
                        // Every descriptor built here has id -1 and starts with empty phone and
                        // email sets that the rows below fill.
                        userDescriptor.id = -1;
                        userDescriptor.phoneNumbers = new HashSet<String>();
                        userDescriptor.emailAddresses = new HashSet<String>();

                        map.put(contactId, userDescriptor);
                    }

                    // The lookup column is only present when lookup keys were requested
                    final String lookUpKey = lookUpKeyIndex != -1 ? pCur.getString(lookUpKeyIndex) : null;
                    // A blank lookup key never replaces a value set from an earlier row.
                    if (StringUtils.isNotBlank(lookUpKey)) {
                        userDescriptor.lookupKey = lookUpKey;
                    }

                    // Set from every row of the contact, so the value from the contact's last row
                    // remains.
                    final String uri = pCur.getString(photoUriIndex);
                    userDescriptor.setContactCoverPhotoUri(uri);

                    // The name is taken only from structured-name rows. A contact with no such row
                    // keeps whatever displayName a new UserDescriptor starts with.
                    if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        String displayName = pCur.getString(displayNameIndex);
                        userDescriptor.displayName = displayName;
                    }

                    if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        final String phoneNumber = pCur.getString(phoneNumberIndex);

                        // Adding all phone numbers inside the set
                        userDescriptor.phoneNumbers.add(phoneNumber);

                        // use the first occurrence of a phone number from the usual contacts for server to use as a search label
                        if (userDescriptor.phone == null) {
                            // The first phone row in cursor order becomes the label, stored raw
                            // and not normalized.
                            userDescriptor.phone = phoneNumber;
                        }
                    }

                    if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        final String emailAddress = pCur.getString(emailAddressIndex);

                        // Adding all email addresses inside the set
                        userDescriptor.emailAddresses.add(emailAddress);

                        // use the first occurrence of a email address from the usual contacts for server to use as a search label
                        if (userDescriptor.email == null) {
                            userDescriptor.email = emailAddress;
                        }
                    }
                }
                while (pCur.moveToNext());

                // Entries come out in HashMap iteration order, not in the contact-id order of the
                // query.
                phoneEmailEntries.addAll(map.values());

                final long timeafter = System.currentTimeMillis();
                // Logged only when the cursor had at least one row.
                Logger.i(TAG, "It took " + (timeafter - timebefore)
                        + " millis to load all contacts with their phone numbers and email addresses");
            }
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
        finally {
            if (pCur != null) {
                pCur.close();
            }
        }

        // Empty when nothing matched or when the query failed.
        return phoneEmailEntries;
    }

}
