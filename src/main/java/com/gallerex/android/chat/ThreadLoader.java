/*
 * Finds or creates the chat thread for a user, or for a passed-in thread, on a background thread
 * and fills in its display name. The arguments come from a Bundle with "user" and "thread"
 * entries; the user wins when both are set. The loaded thread is cached in result. On restart it
 * is delivered again without a reload unless the content changed, and it is cleared on reset.
 */
package com.gallerex.android.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;

/**
 * Provides async loading of {@link ThreadDescriptor} instances asynchronously.
 */
public class ThreadLoader extends AsyncTaskLoader<ThreadDescriptor> {

	private UserDescriptor user;
	private ThreadDescriptor existingThread;
	/**
	 * Stays null if the save failed or neither argument was given, which makes onStartLoading load
	 * again.
	 */
	private ThreadDescriptor result;
	
	public ThreadLoader(Context context, Bundle args) {
		super(context);
		user = args.getParcelable("user");
		existingThread = args.getParcelable("thread");
	}

	@Override
	public ThreadDescriptor loadInBackground() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		
		if (user != null) {
			ThreadDescriptor tmp = new ThreadDescriptor(user.username);
			db.resolveThreadId(tmp);
			long tid = tmp.getId();
			// An id of -1 means no stored row matched, so a new thread is saved. If that save also
			// returns -1, result stays null.
			if (tid == -1L) {
				if (db.saveOrUpdateThread(tmp) != -1L) {
					// We're clear. No such thread existed, and insert was successful
					result = tmp;
				}
			} else {
				// Existing valid thread with this guy found in db
				result = db.loadThreadById(tid);
			}
		} else if (existingThread != null) {
			// User passed existing thread so load it
			if (db.resolveThreadId(existingThread) == -1L) {
				// Existing thread needs to be resolved and saved
				if (db.saveOrUpdateThread(existingThread) != -1L) {
					result = existingThread;
				}
			} else {
				result = db.loadThreadById(existingThread.getId());
			}
		}
		
		if (result != null) {
			// a thread just inserted gets its row id, as the chat needs it (presence, drafts)
			db.resolveThreadId(result);
			// Group threads show their chat title. One-to-one threads show the stored name for the
			// other party's address.
			if (result.isGroup()) {
				result.setDisplayName(result.getChatTitle());
			} else {
				result.setDisplayName(db.getInviUserDisplayNameByUserId(result.getUniqueAddressId()));
			}
		}
		
		return result;
	}
	
	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}

		// Loads when nothing is cached or the content changed since the last load; otherwise the
		// cached thread delivered above is enough.
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		result = null;
	}
}
