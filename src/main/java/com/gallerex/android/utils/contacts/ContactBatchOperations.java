/*
 * Collects ContentProviderOperation objects for the contacts provider under one account and
 * applies them together with applyBatch. insertUser adds a raw contact and two data rows, then
 * applies the whole pending list at once. Group inserts, memberships and deletes go through
 * addOperation, which applies the list only after a quota is passed or when execute is called.
 * addUserToGroup depends on that immediate apply, because a membership row needs the stored id of
 * a raw contact that already exists. All access to the pending list happens under the instance
 * lock.
 */
package com.gallerex.android.utils.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.GroupDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContactBatchOperations {
    private static final String TAG = "ContactBatchOperations";

    private String mAppName;
    private String mAccountName;
    private Context mContext;
    private ArrayList<ContentProviderOperation> mOperations;
    /**
     * A value of 0 or less turns auto-execute off; otherwise, with a quota of 10, the batch is
     * applied when the 11th operation is added.
     */
    private int mAutoExecuteQuota;
    /**
     * Counts only operations added through addOperation; insertUser's three rows are not counted,
     * but its call to execute resets the count.
     */
    private int mOpCounter;

    public ContactBatchOperations(Context context, Account account, int autoExecuteQuota) {
        mOperations = new ArrayList<ContentProviderOperation>();
        mOpCounter = 0;
        mContext = context;
        mAppName = context.getString(R.string.app_name);
        mAccountName = account.name;
        mAutoExecuteQuota = autoExecuteQuota;
    }

    /**
     * Adds an operation and executes the batch once the auto-execute quota
     * is exceeded.
     */
    private synchronized void addOperation(ContentProviderOperation op) {
        mOperations.add(op);
        mOpCounter++;
        if (mAutoExecuteQuota > 0 && mOpCounter > mAutoExecuteQuota) {
            // execute is synchronized too, and entering it while holding this lock works because
            // Java monitors are reentrant.
            execute();
        }
    }

    public void insertUser(UserDescriptor user) {
        insertUser(user.username, user.phone, user.displayName);
    }

    public void insertUser(UserDescriptorProto proto) {
        // Adds a "+" in front of the proto's phone number, while the UserDescriptor overload
        // passes its phone unchanged.
        insertUser(proto.getUserName(), "+" + proto.getPhoneNumber(), proto.getDisplayName());
    }

    public synchronized void insertUser(String username, String phone, String displayName) {

        // A null username or one fixed excluded username returns without adding or applying
        // anything.
        if (username == null || username.equals("support@app.example")) {
            return;
        }

        // This is the index the raw contact insert will have in the batch, and both data rows use
        // it as a back reference to the id created at apply time; with 2 operations pending it is
        // 2, and the data rows sit at 3 and 4.
        int rawContactId = mOperations.size();

        // [0] Raw Contact. We add one contact with specified type
        mOperations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, mAccountName)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.gallerex.android.account")
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
                .withValue(RawContacts.SYNC1, phone)
                .withValue(RawContacts.SYNC2, username)
                .build());

        // [1] Message to Display Name
        mOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactId)
                .withValue(RawContacts.Data.MIMETYPE, "vnd.android.cursor.item/com.gallerex")
                .withValue(Data.DATA1, phone)
                .withValue(Data.DATA2, mAppName)
                .withValue(Data.DATA3, mContext.getString(R.string.write_a_message))
                .build());

        // [2] Invi Number
        mOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactId)
                .withValue(RawContacts.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .withValue(Phone.NUMBER, phone)
                .build());

        // Applies every pending operation, including ones queued earlier, and empties the list.
        execute();
    }

    public void deleteGroup(String groupId) {
        //TODO: implement
    }

    public synchronized void insertGroup(GroupDescriptor d) {
        Logger.i(TAG, "insertGroup: group=" + d);
        String groupId = d.getUuid();
        // The group's uuid becomes its SOURCE_ID, and membership rows refer to the group by that
        // value, not by a numeric id.
        addOperation(ContentProviderOperation.newInsert(Groups.CONTENT_URI)
                .withValue(Groups.ACCOUNT_NAME, mAccountName)
                .withValue(Groups.ACCOUNT_TYPE, "com.gallerex.android.account")
                .withValue(Groups.SOURCE_ID, groupId)
                .withValue(Groups.VERSION, 1)
                .withValue(Groups.TITLE, d.getName())
                .withValue(Groups.NOTES, d.getSubject())
                .withValue(Groups.GROUP_VISIBLE, 1)
                .build());

        List<UserDescriptor> participants = d.getParticipants();
        for (UserDescriptor user : participants) {
            // Any participant can flush the batch, through the quota or through insertUser, and
            // that flush also applies this group insert.
            addUserToGroup(groupId, user);
        }
    }

    public synchronized void addUserToGroup(String groupId, UserDescriptor user) {
        // A null or empty username throws before any provider lookup.
        if (user.username == null || user.username.length() == 0) {
            throw new IllegalArgumentException("Illegal username");
        }

        Logger.i(TAG, "addUserToGroup: groupUuid=" + groupId + ", user=" + user);

        // A value of -1 means no raw contact was found for this username.
        long rawInviContactId = ContactUtils.getRawInviContactId(mContext, user.username);
        Logger.i(TAG, "addUsertoGroup: rawContactId=" + rawInviContactId);

        if (rawInviContactId == -1) {
            // Adding the user to contacts first. insertUser applies the batch, so the new raw
            // contact id is looked up again.
            insertUser(user);
            // Unlike insertUser's rows, the membership row below takes this literal id, not a back
            // reference.
            rawInviContactId = ContactUtils.getRawInviContactId(mContext, user.username);
        }
        // Links to the raw contact by its id.
        addOperation(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(GroupMembership.RAW_CONTACT_ID, rawInviContactId)
                .withValue(RawContacts.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(GroupMembership.GROUP_SOURCE_ID, groupId)
                .build());
    }

    public void addDelete(long id) {
        // Removes only this raw contact's data rows of the app's own mimetype; the raw contact and
        // its phone row stay.
        addOperation(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(id), "vnd.android.cursor.item/com.gallerex" })
                .build());
    }

    public synchronized void execute() {
        try {
            // Sent as one batch, so insertUser's back references point to results earlier in the
            // same list.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (RemoteException e) {
            Logger.e(TAG, e);
        } catch (OperationApplicationException e) {
            Logger.e(TAG, e);
        } finally {
            // Runs even when applyBatch throws, so a failed batch is logged and dropped, not
            // retried.
            mOpCounter = 0;
            mOperations.clear();
        }
    }

}
