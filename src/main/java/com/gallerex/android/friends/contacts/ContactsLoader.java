/*
 * Loads the contact list, recent threads and group threads off the main thread and attaches a
 * cover photo URI to each of them. loadInBackground runs a one-time welcome setup and then calls
 * performLoad. performLoad reads device contacts from the local database, merges in any extra
 * descriptors, attaches emails through fetchEmails and assigns photos through resolvePhotos.
 * resolvePhotos and resolveCoverPhotoForThread share one SharedPreferences editor that is
 * committed once at the end. Photo keys follow the pattern U_<username>_PHOTO, C_<lookupKey>_PHOTO
 * or G_<groupId>_PHOTO in SharedPreferencesHashMap.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.friends.contacts.ContactListFragment.InviContactsAndRecentThreads;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashMap;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.gallerex.android.utils.images.UriHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsLoader extends AsyncTaskLoader<InviContactsAndRecentThreads> {

    public static final String TAG = ContactsLoader.class.getName();
    /**
     * Extra descriptors passed to performLoad on every load; may be null.
     */
    protected Collection<UserDescriptor> members;
    /**
     * Last delivered result, cached so onStartLoading can redeliver it without querying again;
     * onReset clears it.
     */
    protected InviContactsAndRecentThreads data;
    /**
     * When true, the device-contacts query is skipped and only threads, groups and the extra
     * members are loaded.
     */
    protected boolean onlyThreads;

    public boolean isOnlyThreads() { return onlyThreads; }

    public ContactsLoader(Context context, Collection<UserDescriptor> members, boolean onlyThreads) {
        super(context);
        this.members = members;
        this.onlyThreads = onlyThreads;
    }

    /**
     * Guarantees the caller a non-null result with a non-null contacts set, even if performLoad
     * returned nothing.
     */
    @Override
    public InviContactsAndRecentThreads loadInBackground() {
        // On the first load, seed the invi team's cover photo and post the welcome messages
        if (Settings.isFirstTimeLoadingContacts()) {
            String inviTeamUID = "28";
            String key = String.format("U_%s_PHOTO", inviTeamUID);
            String photoURI = UriHelper.getUserCoverPhotoUri(inviTeamUID);
            SharedPreferencesHashMap.instance.put(key, photoURI);
            InviPicasso.load(photoURI).fetch();

            // The same JSONObject is reused for both notifications, so the second round of puts
            // overwrites every key set by the first.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("by", "28");
                jsonObject.put("type", MessageDescriptor.MessageType.NewMessage.toString());
                jsonObject.put("content", "Welcome to invi!");
                jsonObject.put("id", "0");
                InviService.inviNotification(this.getContext(), MessageDescriptor.MessageType.NewMessage, jsonObject);

                jsonObject.put("by", "28");
                jsonObject.put("type", PreviewDescriptor.PreviewType.YOUTUBE_VIDEO.toString());
                jsonObject.put("content", "HhabgvIIXik");
                jsonObject.put("id", "1");
                InviService.inviNotification(this.getContext(), MessageDescriptor.MessageType.NewMessage, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached even after a JSONException, because the catch only logs, so the welcome
            // setup is attempted at most once.
            Settings.setLoadedContacts();
        }

        data = performLoad(members, onlyThreads);
        if (data == null) {
            data = new InviContactsAndRecentThreads();
        }
        if (data.contacts == null) {
            data.contacts = new HashSet<>();
        }
        return data;
    }

    /**
     * Loads device contacts and threads with no extra descriptors.
     */
    public static InviContactsAndRecentThreads performLoad() {
        return performLoad(null, false);
    }

    /**
     * Contacts end up in a LinkedHashSet in query order, with the extras appended after them;
     * users indexes the same descriptors by lookup key so fetchEmails can attach emails to them.
     */
    public static InviContactsAndRecentThreads performLoad(Collection<UserDescriptor> extra, boolean onlyThreads) {
        long start = System.currentTimeMillis();
        InviContactsAndRecentThreads data = new InviContactsAndRecentThreads();
        data.contacts = new LinkedHashSet<>();
        HashMap<String, UserDescriptor> users = new HashMap<>();
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

        if (!onlyThreads) {
            Cursor cursor = null;
            try {
                String[] cols = new String[] { "phone_number", "lookup_key", "display_name", "invi_uuid", "photo_uri" };
                String selection = String.format("%s = ?", "from_device");
                String selectionArgs[] = new String[] { "1" };
                // Named contacts first, those starting with a digit after, then alphabetical
                String order = String.format("%s IS NULL, SUBSTR(%s, 1, 1) >= '0', SUBSTR(%s, 1, 1) <= '9', LOWER(%s) ASC", "display_name", "display_name", "display_name", "display_name");
                cursor = db.query("aggregated_contacts", cols, selection, selectionArgs, null, null, order);
                if (cursor.moveToFirst()) {
                    int phoneIndex = cursor.getColumnIndex("phone_number");
                    int lookupKeyIndex = cursor.getColumnIndex("lookup_key");
                    int displayNameIndex = cursor.getColumnIndex("display_name");
                    int inviUuidIndex = cursor.getColumnIndex("invi_uuid");
                    int photoUrlIndex = cursor.getColumnIndex("photo_uri");
                    do {
                        // phone_number holds comma-separated numbers; for "555,777", phone becomes
                        // "555" and phoneNumbers holds both numbers.
                        String phones = cursor.getString(phoneIndex);
                        String lookupKey = cursor.getString(lookupKeyIndex);
                        String displayName = cursor.getString(displayNameIndex);
                        String inviUuid = cursor.getString(inviUuidIndex);
                        String photoUri = cursor.getString(photoUrlIndex);

                        String[] phonesArray = null;
                        if (StringUtils.isNotBlank(phones)) {
                            phonesArray = phones.split(",");
                        }
                        UserDescriptor ccd = new UserDescriptor();
                        // phoneNumbers is always non-null, but phone stays null when the column is
                        // blank.
                        ccd.phoneNumbers = new HashSet<>();
                        if (phonesArray != null) {
                            ccd.phone = phonesArray[0];
                            ccd.phoneNumbers.addAll(Arrays.asList(phonesArray));
                        }
                        ccd.displayName = displayName;
                        ccd.username = inviUuid;
                        ccd.lookupKey = lookupKey;
                        ccd.contactPhotoUri = photoUri;
                        data.contacts.add(ccd);
                        // If two rows share a lookup key, the later descriptor replaces the
                        // earlier one here, so only the later one receives emails.
                        users.put(lookupKey, ccd);
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        data.recentThreads = DatabaseHelper.getInstance().loadAllThreads(0, 0L, null);
        data.groups = DatabaseHelper.getInstance().loadAllGroupThreads();

        if (extra != null) {
            for (UserDescriptor desc : extra) {
                // Extras with no display name fall back to their phone so the list still shows a
                // label.
                if (StringUtils.isBlank(desc.displayName)) {
                    desc.displayName = desc.phone;
                }
                // Extras without a lookup key are still listed but are absent from users, so they
                // get no emails.
                if (StringUtils.isNotBlank(desc.lookupKey)) {
                    users.put(desc.lookupKey, desc);
                }
            }
            data.contacts.addAll(extra);
        }

        // fetch emails of contacts
        if (data.contacts != null) {
            fetchEmails(users);
        }
        resolvePhotos(data);

        long end = System.currentTimeMillis();
        Log.d(TAG, "Loading took " + (end - start) + "ms. (onlyThreads=" + Boolean.toString(onlyThreads) + ")");
        return data;
    }

    /**
     * Uses the stored cover first, then the contact's own photo, then the next generated cover
     * photo. It writes to preferences only when it had to fall back, so an existing stored cover
     * is never rewritten.
     */
    private static void resolvePhotos(InviContactsAndRecentThreads data) {
        SharedPreferencesHashMap map = SharedPreferencesHashMap.instance;
        SharedPreferences prefs = map.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (data.contacts != null) {
            for (UserDescriptor ud : data.contacts) {
                String key;
                // Contacts with an app username share the U_ key space with one-to-one threads;
                // the others are keyed by lookup key under C_.
                if (StringUtils.isBlank(ud.username)) {
                    key = String.format("C_%s_PHOTO", ud.lookupKey);
                } else {
                    key = String.format("U_%s_PHOTO", ud.username);
                }
                ud.coverUri = map.get(key);
                String photoUri = ud.coverUri;
                boolean save = false;
                if (StringUtils.isBlank(photoUri)) {
                    photoUri = ud.contactPhotoUri;
                    save = true;
                }
                if (StringUtils.isBlank(photoUri)) {
                    photoUri = PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUriAbsolutePath();
                    save = true;
                }
                if (save) {
                    ud.coverUri = photoUri;
                    editor.putString(key, photoUri);
                }
            }
        }
        if (data.groups != null) {
            for (ThreadDescriptor threadDesc : data.groups) {
                resolveCoverPhotoForThread(editor, threadDesc);
            }
        }
        if (data.recentThreads != null) {
            for (ThreadDescriptor threadDesc : data.recentThreads) {
                resolveCoverPhotoForThread(editor, threadDesc);
            }
        }
        // The single commit here covers the contact, group and thread writes made through this
        // editor.
        editor.commit();
    }

    /**
     * Scans every row of contact_emails and matches each lookup_key against idMap; rows whose key
     * is not in the map are ignored.
     */
    private static void fetchEmails(Map<String, UserDescriptor> idMap) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            String[] cols = new String[] { "lookup_key", "email" };
            cursor = db.query("contact_emails", cols, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndex("lookup_key");
                int emailColumnIndex = cursor.getColumnIndex("email");
                do {
                    String contactId = cursor.getString(idColumnIndex);
                    String emailAddress = cursor.getString(emailColumnIndex);
                    UserDescriptor ud = idMap.get(contactId);
                    if (ud != null) {
                        if (ud.emailAddresses == null) {
                            ud.emailAddresses = new HashSet<>();
                        }
                        // Because the query has no ORDER BY, the primary email is whichever row
                        // the database returns first for that contact; every email still goes into
                        // emailAddresses.
                        if (StringUtils.isBlank(ud.email)) {
                            ud.email = emailAddress;
                        }
                        ud.emailAddresses.add(emailAddress);
                    }
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the key back on every call, even when the value came from the map unchanged. A blank
     * value gets a new generated cover, which then sticks on later loads because it is saved. The
     * caller must commit the editor.
     */
    protected static void resolveCoverPhotoForThread(SharedPreferences.Editor editor, ThreadDescriptor threadDesc) {
        SharedPreferencesHashMap map = SharedPreferencesHashMap.instance;
        String key;
        if (threadDesc.isGroup()) {
            key = String.format("G_%s_PHOTO", threadDesc.getGroupId().toString());
        } else {
            key = String.format("U_%s_PHOTO", threadDesc.getUuid());
        }
        String photoUri = map.get(key);
        if (StringUtils.isBlank(photoUri)) {
            photoUri = PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUriAbsolutePath();
        }
        threadDesc.setCoverPhotoUri(photoUri);
        editor.putString(key, photoUri);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Redelivers the cached result first, so a restarted loader can show data before any
        // reload finishes.
        if (data != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(data);
        }

        // takeContentChanged also clears the changed flag, so a single content change leads to
        // only one forced reload.
        if (takeContentChanged() || data == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Dropping the cache makes the next onStartLoading call forceLoad instead of delivering
        // stale data.
        super.onReset();

        // At this point we can release the resources associated with 'data'.
        data = null;
    }

}
