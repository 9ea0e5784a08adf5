/*
 * Supplies pages of one thread's messages to a paginated chat adapter. The first call returns the
 * page given to the constructor. Later calls read pages of 50 from DatabaseHelper, bounded by
 * mDateLimit, the oldest creation time seen so far. Each loaded page is inserted above the rows
 * already shown, and the fragment is then told that loading finished.
 */
package com.gallerex.android.chat.logic.invi;

import android.widget.BaseAdapter;

import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.model.ChatAdapter;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.adapter.IPaginatedAdapterLoader;
import com.gallerex.android.utils.adapter.PaginatedAdapter;

import java.util.List;

public class InviAdapterLoader implements IPaginatedAdapterLoader<MessageDescriptor> {

	private ChatFragment mChatFragment;
	private ThreadDescriptor mThread;
	/**
	 * Zero means no page has been read yet. reset() sets it back to zero. The initial
	 * page also sets it.
	 */
	private long mDateLimit = 0;
	private List<MessageDescriptor> firstPage = null;


	public InviAdapterLoader(final ChatFragment chatFragment, final ThreadDescriptor thread, final List<MessageDescriptor> initialPage) {
		mChatFragment = chatFragment;
		mThread = thread;
		firstPage = initialPage;
	}

	@Override
	public List<MessageDescriptor> loadNextPage(final int numExistingElements, final PaginatedAdapter.PaginatedAdapterState pageLoadState) {
		List<MessageDescriptor> page = null;
		
		final int MESSAGES_PER_PAGE = 50;
		// The constructor's page is used once and then dropped, so every later call reads from the
		// database.
		if(firstPage!=null) {
			page = firstPage;
			firstPage = null;
			for (MessageDescriptor m : page) {
				// Keeps the minimum creation time; for example, times 300, 100 and 200 leave
				// mDateLimit at 100.
				if (mDateLimit == 0 || m.getCreationTime() < mDateLimit) {
					mDateLimit = m.getCreationTime();
				}
			}
			// A page shorter than 50 marks that nothing more can load. A full page of exactly 50
			// leaves loading on, even if no older messages remain.
			if(page.size() < MESSAGES_PER_PAGE) {
				pageLoadState.setHasMoreItems(false);
			}
		} else {
			final DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			// Passes the oldest time seen so far and a page size of 50; after reset the limit
			// passed is zero.
			page = dbHelper.loadAllMessages(mThread, mDateLimit, MESSAGES_PER_PAGE);

			// track the oldest creation time as the limit for the next page
			for (MessageDescriptor m : page) {
				m.getSpannableText(false);

				if (mDateLimit != 0 && m.getCreationTime() >= mDateLimit) {
					continue;
				} else {
					mDateLimit = m.getCreationTime();
				}
			}
			if (page.size() < MESSAGES_PER_PAGE) {
				pageLoadState.setHasMoreItems(false);
			}
		}
		
		return page;
	}

	@Override
	public void applyNextPage(BaseAdapter adapter, List<MessageDescriptor> nextPage) {
		((ChatAdapter)adapter).addAllMessagesTopTop(nextPage);
		mChatFragment.onAdapterPageFinishedLoading();
	}

	@Override
	public void onAdapterEmpty(BaseAdapter adapter) {
		mChatFragment.onAdapterPageFinishedLoading();
	}

	@Override
	public void reset() {
		// Only the date limit resets; the constructor's page is not restored.
		mDateLimit = 0;
	}

	@Override
	public void clearAdapter(BaseAdapter adapter) {
		((ChatAdapter)adapter).clear();
	}
}
