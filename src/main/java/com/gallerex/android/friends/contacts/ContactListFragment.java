/*
 * Shows the inbox list of recent chats, groups and contacts under letter headers, and keeps that
 * list current. Data comes from a ContactsLoader under id 0. refreshContactsList asks for a full
 * rebuild and refreshContactsListThreads asks for a threads-only reload, and onLoadFinished either
 * rebuilds every adapter row or lets the adapter reload only its threads. Reloads come from
 * broadcasts registered in onCreate and onStart, from a handler runnable that repeats each minute
 * between onResume and onPause, and from local thread deletion. Row clicks and left swipes are
 * mapped by adapter view type to user or thread descriptors and passed to the hosting activity.
 * Scrolling drives background Picasso prefetching, and a first-open overlay animates a swipe hint
 * on one row.
 */
package com.gallerex.android.friends.contacts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.BaseServiceActivity;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.friends.AbsContactsListItem;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.group.DeleteGroupAndChatTask;
import com.gallerex.android.utils.group.LeaveGroupAndChatTask;
import com.gallerex.android.utils.images.Size;
import com.gallerex.android.view.widgets.CustomFontTextView;
import com.gallerex.android.view.widgets.SwipeContactsListView.BaseSwipeContactsListViewListener;
import com.gallerex.android.view.widgets.labeledlist.LabeledListView;
import com.gallerex.android.view.widgets.stretchy.OverScrollListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ContactListFragment.InviContactsAndRecentThreads>,
        AdapterView.OnItemClickListener, OverScrollListView.backToScrollListener, MediaController.IMediaSupervisor, ContactListInterface,
        AbsListView.OnScrollListener {
    /**
     * Replaced only by a load result whose messages map is non-null, so a result without one keeps
     * the previous map.
     */
    public HashMap<Long, List<MessageDescriptor>> messagesMap;
    private static final String TAG = "ContactListFragment";
    /**
     * Bundle key for the loader restart: refreshContactsListThreads puts true and
     * refreshContactsList puts false.
     */
    public static final String EXTRA_ONLY_THREADS = "threadsOnly";
    /**
     * onScroll calls prefetch once aggCount, the rows scrolled in one direction since the last
     * prefetch or reversal, reaches this value.
     */
    private static final int PREFETCH_EVERY_X_ITEMS = 20;
    /**
     * Bound for the prefetch loop. Because that loop tests itemsFetched <= ITEMS_TO_FETCH, one
     * prefetch visits up to 31 positions.
     */
    private static final int ITEMS_TO_FETCH = 30;
	/**
	 * onPause unregisters this observer from the application content resolver when it is non-null,
	 * and logs any exception instead of throwing it.
	 */
	private ContentObserver mContentObserver;
    /**
     * Set only through hideFragment and false until then. It gates the minute timer refresh, the
     * refresh on an incoming message and the first-open education.
     */
    private boolean mVisibileFragment = false;
    private boolean shouldRefreshOnResume = true;

    /**
     * Period in milliseconds of the RefreshTimeRunnable loop, so 60000 is one refresh check per
     * minute.
     */
    public static final int TIME_DELAY_MILLIS = 60000;
    /**
     * Created on the first onResume. onPause clears every callback on it, which ends the
     * self-reposting refresh loop.
     */
    private Handler mHandler;
    /**
     * Holds the runnable posted with the full delay on a resume that does not follow a pause. The
     * runnable posted right after a pause is not stored here.
     */
    private RefreshTimeRunnable mRunnable;
    private LabeledListView mContactList;
	private BroadcastReceiver photoSyncReceiver;
	private BroadcastReceiver refreshContactsReceiver;
    private ViewGroup mContactListView = null;
    /**
     * Touch surface over the list, shown or hidden by toggleListOverlay. Taps and flings on it
     * close the activity's search.
     */
    private View listOverlay;
    /**
     * The R.id.thread layout of the row chosen by showEducation. The education animations slide
     * it, and dismissEducation slides it back.
     */
    private RelativeLayout viewThread;
    private ImageView educationPointerView = null;
    /**
     * Popup holding the swipe hint text. dismissEducation closes it.
     */
    private PopupWindow popUp;
    /**
     * Set by onPause and cleared at the end of onResume. It lets a resume after a pause refresh at
     * once instead of waiting a minute.
     */
    private boolean paused = false;
    /**
     * Every education step checks this flag before it continues, so clearing it in
     * dismissEducation stops the animation chain at its next step.
     */
    private boolean continueEducation = true;
    /**
     * Posts showEducation 500 ms after openedFragment. onPause clears mHandler, not this handler,
     * so a pending show is not removed there.
     */
    private Handler educationHandler = new Handler();
    /**
     * Full-screen transparent view added to the activity window while the education runs. Any
     * touch on it dismisses the education, and a non-null value is what onBackPressed and
     * onDestroy test for.
     */
    private TextView educationOverlay;
    public int timesAnimated = 0;
    
    // these next few vars are for prefetching
    private int aggCount = 0;
    /**
     * First visible position from the last onScroll call that moved. onScroll compares against it
     * to find the direction.
     */
    private int currFirstItem = 0;
    /**
     * Direction of the last moving scroll. A change in direction resets aggCount to zero.
     */
    private boolean wasGoingForward = true;
    /**
     * After each moving onScroll this equals currFirstItem, so each increment of aggCount is the
     * distance moved since the previous call.
     */
    private int reversePoint = 0; // the last first-visible position seen
	
    private boolean mSyncActive = false;
	
	// The currently executing async task that is pre-fetching images
	private AsyncTask<Object, Void, Void> prefetchTask = null;

	private Button mRegisterButton;
	private Button mDoneButton;

	/**
	 * Created in onActivityCreated. Code that reaches it earlier meets null, which
	 * RefreshTimeRunnable checks for.
	 */
	private ContactsAdapter mContactsAdapter;

	// Reference to the containing activity
    private IContactListFragmentContainer mCallback;

	// activity can implement to handle callback on user select
    public interface IContactListFragmentContainer {
        /**
         * Implemented by the hosting activity and bound to mCallback in onAttach and again in
         * onActivityCreated.
         */
        public void onThreadTouchedView(ThreadDescriptor thread, View v);
        public void onThreadSelectedView(ThreadDescriptor thread, View v);
        public void onUserTouchedView(UserDescriptor user, View v);
        public void onUserSelectedView(UserDescriptor user, View v);
        /**
         * deltaX is the row's horizontal offset from the swipe listener. The swipe is only
         * reported when that offset is zero or negative.
         */
        public void onThreadSwipedView(ThreadDescriptor thread, float deltaX, View v, boolean directClick);
        public void onUserSwipedView(UserDescriptor user, float deltaX, View v, boolean directClick);
    }

    /**
     * Returns the flag set by hideFragment. It starts as false.
     */
    public boolean isVisibileFragment() {
        return mVisibileFragment;
    }
	
	private UIEventBroadcastReceiver mUIEventReceiver;

    public void setShouldRefreshOnResume(boolean shouldRefresh) {
        shouldRefreshOnResume = shouldRefresh;
    }

    /**
     * Stores the inverse, so hideFragment(false) marks the fragment visible and enables the
     * visibility-gated refreshes.
     */
    public void hideFragment(boolean hide) {
        mVisibileFragment = !hide;
    }

    /**
     * The education is only offered while the fragment is visible and on the first inbox open. The
     * opened flag is stored right away, before the delayed show runs, so a later call never
     * schedules it again even if showEducation finds no row to animate.
     */
    public void openedFragment() {
        if (Settings.isFirstTimeOpeningInboxView() && mVisibileFragment) {
            educationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEducation();
                }
            }, 500);
            Settings.setOpenedInboxView();
        }
    }

    public boolean onBackPressed() {
        // Back dismisses the education the same way a touch on the overlay does. The method always
        // returns false, so the back press is never consumed here.
        if (continueEducation && educationOverlay != null) {
            dismissEducation();
        }
        return false;
    }
	
	/**
	 * Factory method to create a new instance of this fragment.
	 *
	 * @return a new instance of ContactListFragment
	 */
	public static ContactListFragment newInstance() {
		// The argument bundle is empty, so the fragment behaves as if no extras were given.
		Log.d(TAG, "newInstance()");
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Uses the given bundle as the fragment arguments as it is.
	 */
	public static ContactListFragment newInstance(Bundle bundle) {
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

	public ContactListFragment() {
		// Required empty public constructor
	}
	
	/**
	 * Both receivers trigger a full reload. They are registered on the activity, and onDestroy
	 * unregisters them from the same activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// register photo sync completion receiver
		photoSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshContactsList();
			}
		};
		// ACTION_PHOTOS_SYNCED also leads to a full rebuild, which re-reads contact and thread
		// data after a photo sync.
		getActivity().registerReceiver(photoSyncReceiver, new IntentFilter(IntentConsts.ACTION_PHOTOS_SYNCED));
		
		// register refresh contacts receiver
		refreshContactsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshContactsList();
			}
		};
		getActivity().registerReceiver(refreshContactsReceiver, new IntentFilter(IntentConsts.ACTION_REFRESH_CONTACTS));

		// initializes Loader manager
        refreshContactsList();
	}
	
	/**
	 * The education overlay lives in the activity window, so it is removed here before the
	 * receivers are unregistered and the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (educationOverlay != null)
			dismissEducation();
		getActivity().unregisterReceiver(photoSyncReceiver);
		getActivity().unregisterReceiver(refreshContactsReceiver);
		super.onDestroy();
	}

	/**
	 * Called by the LabeledListView through setOnScrollingListener. It lets the adapter react to
	 * scrolling, and it closes search only when the fragment is still attached.
	 */
	@Override
	public void scrolling() {
		mContactsAdapter.scrolling();
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        if (activity != null) {
            activity.closeSearch();
        }
	}
	
	/*
	 * INHERITED METHODS -------------------
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		
		// Inflated without a parent. The returned root is attached to the container by the
		// fragment manager.
		mContactListView = (ViewGroup) inflater.inflate(R.layout.choose_contact_fragment, null);
		
		// The list is found by its tag string rather than by an id.
		mContactList = (LabeledListView) mContactListView.findViewWithTag(getString(R.string.tag_contact_list));
		mContactList.setFastScrollingEnabled(true);
        mContactList.setOnScrollingListener(this);
        // Scroll events of the wrapped list reach onScroll and onScrollStateChanged, which drive
        // image prefetching.
        mContactList.getWrappedList().addOnScrollListener(this);
		
		mContactList.setSwipeListViewListener(new ContactListSwipeListViewListener());
		
		mRegisterButton = (Button)mContactListView.findViewById(R.id.register_button);
		mDoneButton = (Button) mContactListView.findViewById(R.id.button_done);

		listOverlay = mContactListView.findViewById(R.id.list_overlay);

        // onDown must return true or the detector never receives the rest of the gesture, so
        // onFling and onSingleTapUp would not fire. Both casts assume the host is a
        // MainNavigationActivity.
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                ((MainNavigationActivity)getActivity()).closeSearch();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ((MainNavigationActivity)getActivity()).closeSearch();
                return true;
            }
        });

        // The overlay consumes a touch whenever the detector reports it handled, which onDown does
        // for every new gesture.
        listOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

		return mContactListView;
	}

	/**
	 * Called when the fragment is going to the paused state
	 */
	@Override
	public void onPause() {
		super.onPause();
        paused = true;
		try {
            if (mContentObserver != null) {
                InviApplication.contentResolver().unregisterContentObserver(mContentObserver);
            }
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
		Log.d(TAG, "removing refresh contacts runnable");
        // A null token removes every callback and message on mHandler. This ends the
        // RefreshTimeRunnable loop, because the runnable only reposts itself when it runs.
        mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Called when the fragment is going to the resumed state
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

        Analytics.trackScreen("screen_inbox");

        // Created lazily because onResume is the first place that needs it. onPause always follows
        // an onResume, so it is non-null there.
        if (mHandler == null)
            mHandler = new Handler();
        // After a pause the runnable runs at once, so the list catches up with what changed
        // meanwhile, and then reposts itself every minute. On the first resume it waits a full
        // minute.
        if (paused)
            mHandler.post(new RefreshTimeRunnable());
        else {
            mHandler.postDelayed(mRunnable = new RefreshTimeRunnable(), TIME_DELAY_MILLIS);
        }
        paused = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		getActivity();
		setHasOptionsMenu(true);
		
		// This must be set post activity creation, and after getActivity != null
		mCallback = (IContactListFragmentContainer) getActivity();
		
        // Create adapter
		int coverImageWidth = DisplayUtils.getDisplayMetrics().widthPixels;
		int contactCoverImageHeight = getResources().getDimensionPixelSize(R.dimen.inbox_contact_height);
        int threadCoverImageHeight = getResources().getDimensionPixelSize(R.dimen.inbox_cover_photo_height);

		mContactsAdapter = new ContactsAdapter(getActivity(), coverImageWidth, contactCoverImageHeight, coverImageWidth, threadCoverImageHeight);
		mContactsAdapter.setContactListInterface(this);
		
        // set adapter
        mContactList.setAdapter(mContactsAdapter);

        // Item views moved to the scrap heap are reset, so a recycled row does not show the state
        // of its previous item when reused.
        mContactList.getWrappedList().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof AbsContactsListItem)
                    ((AbsContactsListItem)view).reset();
            }
        });
	}

    /**
     * Delegates to the adapter, which owns the search row added in onLoadFinished.
     */
    public void cleanSearchBar(){
        mContactsAdapter.cleanSearchBar();
    }
	
	/**
	 * Called when the fragment attaches to its Activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Try to do type casting as we expect the Activity to implement IContactListFragmentContainer
        try {
        	mCallback = (IContactListFragmentContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity " + activity.toString() + " must implement IContactListFragmentContainer");
        }
    }
	
	/*
	 * EVENTS -------------------
	 */

    /**
     * On Contact/Thread item click
     * @param a AdapterView ContactsAdapter
     * @param v Contact Item View
     * @param position Item position
     * @param id id
     */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Contact and number rows are UserDescriptors, and thread and group rows are ThreadDescriptors. Any
		// other type, such as a header, does nothing on click. The same mapping is used by the
		// swipe, prefetch and idle-scroll code.
		int itemType = mContactsAdapter.getItemViewType(position);
		Object item = mContactsAdapter.getItem(position);
		switch (itemType) {
			case ContactsAdapter.TYPE_CONTACT:
			case ContactsAdapter.TYPE_NUMBER:
				onContactClickedView((UserDescriptor) item, v);
				break;
			case ContactsAdapter.TYPE_THREAD:
            case ContactsAdapter.TYPE_GROUP_CONTACT:
				onThreadClickedView((ThreadDescriptor)item, v);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Contact and number row clicks end up here and are handed to the activity as a selection.
	 */
	private void onContactClickedView(UserDescriptor contact, View v) {
		mCallback.onUserSelectedView(contact, v);
	}

	private void onContactTouchedView(UserDescriptor contact, View v) {
	}

	private void onThreadTouchedView(ThreadDescriptor t, View v) {
	}

	/**
	 * Thread and group row clicks are handed to the activity as a thread selection.
	 */
	private void onThreadClickedView(ThreadDescriptor t, View v) {
		mCallback.onThreadSelectedView(t, v);
	}

    /**
     * Reached from onMoveView for contact and number rows whose offset is zero or negative.
     */
    private void onContactSwipedView(UserDescriptor contact, float deltaX, View v, boolean directClick) {
        mCallback.onUserSwipedView(contact, deltaX, v, directClick);
    }

    /**
     * Reached from onMoveView for thread and group rows. Thread rows clear their unread badge
     * first.
     */
    private void onThreadSwipedView(ThreadDescriptor t, float deltaX, View v, boolean directClick) {
        mCallback.onThreadSwipedView(t, deltaX, v, directClick);
    }

    /*
     * LOADER METHODS -------------------
     */

    @Override
    public Loader<InviContactsAndRecentThreads> onCreateLoader(int id, Bundle args) {
        Context context = InviApplication.getInstance();
        return new ContactsLoader(context, null, false);
    }

    @Override
    public void onLoadFinished(Loader<InviContactsAndRecentThreads> loader, InviContactsAndRecentThreads loaderResult) {
        Log.d(TAG, "onLoadFinished()");
        // A null result or one without messages leaves messagesMap as it was.
        if (loaderResult != null && loaderResult.messages != null)
            messagesMap = loaderResult.messages;

        // Threads-only reload: the adapter replaces its thread rows itself, and the fast scroller
        // is refreshed so its positions match the new rows.
        if (((ContactsLoader) loader).isOnlyThreads()) {
            mContactsAdapter.reloadThreads(loaderResult);
            mContactList.getWrappedList().refreshScroller();
        }
        else {
            // Measured before clear(), so it is true only while the adapter has never held rows.
            // Only that first load triggers the initial prefetch and removes the loading view.
            final boolean isFirstLoad = (mContactsAdapter.getCount() == 0);

            // The full rebuild adds rows in this order: spacing header, chat header and threads,
            // group header and groups, search bar, then contacts under letter headers.
            mContactsAdapter.clear();
            mContactsAdapter.addSpacingHeader(0);

            // Set chat items
            if (loaderResult.recentThreads != null && loaderResult.recentThreads.size() > 0) {
                boolean createdChatsHeader = false;
                for (ThreadDescriptor recentThread : loaderResult.recentThreads) {
                    if (!createdChatsHeader) {
                        mContactsAdapter.addHeaderThumb(LabelThumb.LabelTypes.CHAT);
                        createdChatsHeader = true;
                    }
                    // -1 is passed as the position argument for every thread here, and the same is
                    // done for groups below.
                    mContactsAdapter.addThread(recentThread, -1);
                }
            }

            if (loaderResult.groups != null && loaderResult.groups.size() > 0) {
                boolean createdGroupsHeader = false;
                for (ThreadDescriptor group : loaderResult.groups) {
                    if (!createdGroupsHeader) {
                        mContactsAdapter.addHeaderThumb(LabelThumb.LabelTypes.GROUP);
                        createdGroupsHeader = true;
                    }
                    mContactsAdapter.addGroupContact(group, -1);
                }
            }
            // the search row sits above the contacts, where reloadThreads keeps it
            mContactsAdapter.addSearchBar(mContactList);
            // Starts as 0, which never equals an uppercased name's first character, so the first
            // named contact always opens a header.
            char currentHeaderLetter = 0;
            
            if (loaderResult.contacts != null) {
                for (UserDescriptor contact: loaderResult.contacts) {
                    // A new header is added whenever the first character changes from the previous
                    // contact, so the grouping follows the set's iteration order. For Adam, Anna,
                    // Bob, 3po the headers are A, B and #. An empty name adds no header, and its
                    // contact falls under the current one.
                    String name = contact.getDisplayName().toUpperCase();
                    if (name.length() > 0) {
                        char firstNameChar = name.charAt(0);
                        // Characters that isLetter rejects share a single # header. A run of them
                        // opens that header once.
                        boolean isLetter = contact.isLetter(firstNameChar);
                        if (isLetter) {
                            if (currentHeaderLetter != firstNameChar) {
                                currentHeaderLetter = firstNameChar;
                                mContactsAdapter.addHeader(String.valueOf(currentHeaderLetter));
                            }
                        } else {
                            if (currentHeaderLetter != '#') {
                                currentHeaderLetter = '#';
                                mContactsAdapter.addHeader(String.valueOf(currentHeaderLetter));
                            }
                        }
                    }
                    mContactsAdapter.addContact(contact);
                }
            }
            // One notification after all rows are added, so the list redraws once per rebuild.
            mContactsAdapter.notifyDataSetChanged();

            if (isFirstLoad) {
                // The first load prefetches forward from position 0, covering the rows the user
                // sees first and the rows below them.
                prefetch(0, true);
                // removing the loading text from the list view
                mContactList.getWrappedList().setEmptyView(null);
            }
        }
	}

    /**
     * The flag is cleared first, so pending animation listeners stop at their next check. Then the
     * popup, pointer and slid row are put back, and the window overlay is removed, with any
     * exception from that removal printed and ignored.
     */
    private void dismissEducation() {
        continueEducation = false;
        if (popUp != null)
            popUp.dismiss();
        if (educationPointerView != null)
            educationPointerView.setVisibility(View.GONE);
        if (viewThread != null)
            animateCloseView();
        try {
            getActivity().getWindowManager().removeViewImmediate(educationOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        educationOverlay = null;
    }

    /**
     * Builds a full-screen transparent overlay and a popup hint, then animates a pointer and one
     * row to show the swipe gesture. When the list has no child view at index 2, nothing is shown
     * and the overlay is never added to the window.
     */
    private void showEducation() {
        continueEducation = true;
        educationOverlay = new TextView(getActivity());
        educationOverlay.setText("");
        educationOverlay.setWidth(DisplayUtils.getDisplayMetrics().widthPixels);
        educationOverlay.setHeight(DisplayUtils.getDisplayMetrics().heightPixels);
        educationOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                dismissEducation();
                return true;
            }
        });

        // TYPE_SYSTEM_ALERT places the overlay above the application windows. FLAG_NOT_FOCUSABLE
        // leaves key input to the window beneath, and the translucent format lets the list show
        // through.
        final WindowManager.LayoutParams popParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        if (!continueEducation) {
            return;
        }
        // getChildAt counts attached child views from the first visible row, so the chosen row
        // depends on the current scroll position, not on adapter position 2.
        final View view = mContactList.getmList().getChildAt(2);
        viewThread = null;


        if (view != null) {
            viewThread = (RelativeLayout)view.findViewById(R.id.thread);
            educationPointerView = (ImageView) mContactListView.findViewById(R.id.education_pointer);
            educationPointerView.setVisibility(View.VISIBLE);
            educationPointerView.bringToFront();
            // 40 dp top padding on the pointer image, converted to pixels for the current display.
            educationPointerView.setPadding(0, DisplayUtils.dipToPixels(40), 0, 0);

            Context context = getActivity();
            popUp = new PopupWindow(context);

            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // inflate the custom popup layout
            final View inflatedView = layoutInflater.inflate(R.layout.education_chat, null, false);
            final CustomFontTextView tv = (CustomFontTextView)inflatedView.findViewById(R.id.education_text);
            tv.setText(R.string.education_swipe_in_inbox);

            if (continueEducation ) {
                popUp.setContentView(inflatedView);
                inflatedView.measure(inflatedView.getWidth(), inflatedView.getHeight());

                // The popup is the measured content plus 50 px in each direction. For example,
                // text 300 px wide gives a popup 350 px wide.
                popUp.setHeight(inflatedView.getMeasuredHeight() + 50);
                popUp.setWidth(tv.getMeasuredWidth() + 50);
                popUp.setBackgroundDrawable(null);

                educationPointerView.measure(educationPointerView.getWidth(), educationPointerView.getHeight());
                popUp.showAtLocation(educationPointerView, Gravity.CENTER_HORIZONTAL, 0, 0);
                educationPointerView.setFocusable(true);
                educationPointerView.requestFocus();

                // The overlay is added after the popup is shown and catches every touch outside
                // it, so any touch ends the education.
                getActivity().getWindowManager().addView(educationOverlay, popParams);

                // An animator from 0 to 0 with zero duration acts as a timer here. With the 1000
                // ms start delay, its end listener switches to the pressed pointer image and
                // starts animPartOne about one second later.
                ObjectAnimator animPhotoTranslation = ObjectAnimator.ofFloat(educationPointerView, "translationX", 0, 0);
                final ObjectAnimator finalAnimPhotoTranslation = animPhotoTranslation;
                finalAnimPhotoTranslation.setDuration(0);
                finalAnimPhotoTranslation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (continueEducation) {
                            educationPointerView.setImageResource(R.drawable.ic_pointerhand_pressed);
                            animPartOne();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                if (continueEducation) {
                    animPhotoTranslation.setStartDelay(1000);
                    animPhotoTranslation.start();
                }
            }
        }
    }

    /**
     * Slides the row and the pointer right by half the display width together over one second,
     * after a 200 ms delay. On a 1080 px wide display both move 540 px. On end it hands over to
     * animPartTwo.
     */
    public void animPartOne() {
        if(continueEducation) {
            ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();

            ObjectAnimator animPhotoXY = ObjectAnimator.ofFloat(viewThread, "translationX", 0, DisplayUtils.getDisplayMetrics().widthPixels / 2);
            arrayListObjectAnimators.add(animPhotoXY);
            ObjectAnimator animPointerText = ObjectAnimator.ofFloat(educationPointerView, "translationX", 0, DisplayUtils.getDisplayMetrics().widthPixels / 2);
            arrayListObjectAnimators.add(animPointerText);

            ObjectAnimator[] objectAnimators = arrayListObjectAnimators.toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);

            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(objectAnimators);
            animSetXY.setDuration(1000);
            animSetXY.setStartDelay(200);
            animSetXY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (continueEducation) {
                        animPartTwo();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            if (continueEducation) {
                animSetXY.start();
            }
        }
    }

    /**
     * A single target value makes each animator start from the view's current translation, so both
     * views return from the half-width offset to 0 over one second after 500 ms. Then the pointer
     * shows its unpressed image again.
     */
    public void animPartTwo() {
        if(continueEducation) {
            ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();

            ObjectAnimator animPhotoXY = ObjectAnimator.ofFloat(viewThread, "translationX", 0);
            arrayListObjectAnimators.add(animPhotoXY);
            ObjectAnimator animPointerText = ObjectAnimator.ofFloat(educationPointerView, "translationX", 0);
            arrayListObjectAnimators.add(animPointerText);

            ObjectAnimator[] objectAnimators = arrayListObjectAnimators.toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);

            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(objectAnimators);
            animSetXY.setDuration(1000);
            animSetXY.setStartDelay(500);
            animSetXY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (continueEducation) {
                        educationPointerView.setImageResource(R.drawable.ic_pointerhand);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            if (continueEducation) {
                animSetXY.start();
            }
        }
    }

    /**
     * Returns the row to zero translation over 200 ms from wherever the education left it.
     */
    public void animateCloseView() {
        ObjectAnimator animPhotoXY = ObjectAnimator.ofFloat(viewThread, "translationX", 0);
        animPhotoXY.setDuration(200);
        animPhotoXY.start();
    }
	
	@Override
	public void onLoaderReset(Loader<InviContactsAndRecentThreads> loader) {
		mContactsAdapter.clear();
	}

    /*
     * HELPER METHODS -----------------
     */

    protected void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<?> callback) {
        Log.d(TAG, "restarting InviContactsAndRecentThreads loader");
        try {
            getActivity().getSupportLoaderManager().restartLoader(id, args, callback);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Unlike restartLoader, this keeps an existing loader with the same id and its last result.
     */
    protected void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<?> callback) {
        Log.d(TAG, "initLoader()");
        try {
            getActivity().getSupportLoaderManager().initLoader(id, args, callback);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

	/**
	 * Applies the same type-to-descriptor mapping as onItemClick for swipe-list clicks. Positions
	 * at or beyond the adapter count are ignored.
	 */
	private void openChatFragmentView(int position, View v) {
        if (position < mContactsAdapter.getCount()) {
            int itemType = mContactsAdapter.getItemViewType(position);
            Object item = mContactsAdapter.getItem(position);
            switch (itemType) {
                case ContactsAdapter.TYPE_CONTACT:
                case ContactsAdapter.TYPE_NUMBER:
                    onContactClickedView((UserDescriptor) item, v);
                    break;
                case ContactsAdapter.TYPE_THREAD:
                case ContactsAdapter.TYPE_GROUP_CONTACT:
                    onThreadClickedView((ThreadDescriptor) item, v);
                    break;
                default:
                    break;
            }
        }
	}

	/**
	 * Same mapping as openChatFragmentView, but routed to the touch handlers, which run on
	 * touch-down before any click.
	 */
	private void prepareChatFragmentView(int position, View v) {
        if (position < mContactsAdapter.getCount()) {
            int itemType = mContactsAdapter.getItemViewType(position);
            Object item = mContactsAdapter.getItem(position);
            switch (itemType) {
                case ContactsAdapter.TYPE_CONTACT:
                case ContactsAdapter.TYPE_NUMBER:
                    onContactTouchedView((UserDescriptor) item, v);
                    break;
                case ContactsAdapter.TYPE_THREAD:
                case ContactsAdapter.TYPE_GROUP_CONTACT:
                    onThreadTouchedView((ThreadDescriptor) item, v);
                    break;
                default:
                    break;
            }
        }
    }
	
	/**
	 * The cast assumes the host activity is a BaseServiceActivity.
	 */
	public BaseServiceActivity getServiceActivity() {
        Log.d(TAG, "getServiceActivity");
        return (BaseServiceActivity) getActivity();
    }

    /**
     * The loader is restarted before the header refresh, the reverse of refreshContactsList. A
     * detached fragment skips the header, and restartLoader logs its own failure.
     */
    public void refreshContactsListThreads() {
        Log.d(TAG, "refreshContactsListThreads");
        Activity main = getActivity();
        Bundle bundle = new Bundle();
    	boolean onlyThreads = true;
        bundle.putBoolean(EXTRA_ONLY_THREADS, onlyThreads);
        restartLoader(0, bundle, this);
        if (main != null)
            ((MainNavigationActivity)main).refreshHeaderView();
    }

    /**
     * Requests a full rebuild of chats, groups, search row and contacts, as opposed to the
     * threads-only reload.
     */
    public void refreshContactsList() {
        Log.d(TAG, "refreshContactsList");
        Activity main = getActivity();
        //don't refresh the header if not attached in which case the activity is null
        if (main != null)
            ((MainNavigationActivity)main).refreshHeaderView();

        Bundle bundle = new Bundle();
        boolean onlyThreads = false;
        bundle.putBoolean(EXTRA_ONLY_THREADS, onlyThreads);
        restartLoader(0, bundle, this);
    }
    
    /**
     * A new receiver is created on every start, and onStop unregisters it, so events reach the
     * list only while the fragment is started.
     */
    @Override
	public void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();

        mUIEventReceiver = new UIEventBroadcastReceiver();
        UIEvents.registerReceiver(getActivity(), mUIEventReceiver, 998);
	}

	@Override
	public void onStop()
	{
		super.onStop();
        UIEvents.unregisterReceiver(getActivity(), mUIEventReceiver);
	}

    /*
     * IMediaSupervisor Methods
     */

	@Override
	public void onMediaStart(int windowHeaderHeight) {
		mContactsAdapter.setHeaderHeight(windowHeaderHeight);
	}
	
	@Override
	public void onMediaFullScreenModeChanged(boolean isFullScreenMode) {
	}

	@Override
	public void onMediaEnd() {
		mContactsAdapter.setHeaderHeight(0);
	}

	@Override
	public void onResizeMediaController(int mediaControllerHeight) {
		// Passes the new media controller height to the adapter.
		mContactsAdapter.onResize(mediaControllerHeight);
	}

    public ContactsAdapter getAdapter() {
        return mContactsAdapter;
    }

    @Override
    public void onDeleteThreadClicked(ThreadDescriptor thread, View v) {
        final long threadId = thread.getId();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setIcon(R.drawable.ic_action_warning);
        alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // compareTo returning 0 means the owner string equals the current username. The
                // check is made again at click time to choose between the delete task and the
                // leave task.
                if (thread.getGroupOwner().toString().compareTo(AppModel.username) == 0) {
                    new DeleteGroupAndChatTaskFromContactList(thread.getGroupId().toString(), threadId).execute();
                } else {
                    new LeaveGroupAndChatTaskFromContactList(thread.getGroupId().toString(), threadId).execute();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The owner and other members get different titles but the same body text.
        if (thread.isGroup()) {
            if (thread.getGroupOwner().toString().compareTo(AppModel.username) == 0) {
                alert.setTitle(getString(R.string.delete_group_confirmation_title));
                alert.setMessage(getString(R.string.delete_Group_confirmation_body));
            } else {
                alert.setTitle(getString(R.string.leave_group_confirmation_title));
                alert.setMessage(getString(R.string.delete_Group_confirmation_body));
            }
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            deleteThread(threadId);
        }
    }

    @Override
    public void onGroupSettingsClicked(ThreadDescriptor thread) {
        ((MainNavigationActivity)getActivity()).openGroupSettingsFromContactList(thread);
    }

    public LabeledListView getContactList() {
        return mContactList;
    }

    /**
     * Handles four action strings. Text and picture messages reload threads only while the
     * fragment is visible, but they vibrate when chat vibration is on whether or not it is
     * visible. A contacts refresh rebuilds the whole list, a plain refresh reloads threads in any
     * case, and a failed delivery vibrates and reloads threads.
     */
    private class UIEventBroadcastReceiver extends BroadcastReceiver {
        private final static String TAG = "UIEventBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "action=" + action);
	        Log.d(TAG, "onReceive");
            if ("com.gallerex.android.MESSAGE_RECEIVED".equals(action)) {
	            Log.d("OnReceive", "ContactListFragment");
                // The message extra is used without a null check, so a MESSAGE_RECEIVED broadcast
                // is expected to carry it.
                MessageDescriptor message = intent.getParcelableExtra("message");
                MessageDescriptor.MessageType messgaeType = message.getType();
                switch (messgaeType) {
                    case TEXT:
	                    // Update contacts list
	                if (mVisibileFragment) refreshContactsListThreads();
                        if (AppModel.chatVibrationEnabled)
                            InviApplication.getInstance().vibrate(100);
                        break;
                    case PICTURE:
	                    // Update contacts list
                        if (mVisibileFragment) refreshContactsListThreads();
                        if (AppModel.chatVibrationEnabled)
                            InviApplication.getInstance().vibrate(100);
                        break;
                    default:
                        // Ignore un-used message types
                        break;
                }
            } else if ("com.gallerex.android.REFRESH_CONTACTS".equals(action)) {
                refreshContactsList();
                Log.d(TAG, "onReceive" + " + ACTION_REFRESH_CONTACTS");
            } else if ("com.gallerex.android.REFRESH".equals(action)) {
                refreshContactsListThreads();
            } else if ("com.gallerex.android.ACTION_MESSAGE_DELIVERY_STATUS_CHANGED".equals(action)) {
	            Log.d("OnReceive", "ACTION_MESSAGE_DELIVERY_STATUS_CHANGED ContactListFragment");

                intent.getStringExtra("lookupKey");
	            String strDeliveryStatus = intent.getStringExtra("deliveryStatus");
	            // Enum valueOf needs the extra to name a constant exactly. Only SEND_FAILED leads
	            // to any action.
	            MessageDescriptor.MessageDeliveryStatus deliveryStatus = MessageDescriptor.MessageDeliveryStatus.valueOf(strDeliveryStatus);
	            if (deliveryStatus == MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) {
		            if (AppModel.chatVibrationEnabled)
			            InviApplication.getInstance().vibrate(100);
			        refreshContactsListThreads();
	            }
            }
        }
    }

    /**
     * Bridges the swipe list's callbacks to the fragment's click, touch and swipe handlers, using
     * the same view-type mapping as onItemClick.
     */
    private class ContactListSwipeListViewListener extends BaseSwipeContactsListViewListener {

        @Override
        public void onClickFrontViewView(int position, View v) {
            int itemType = mContactsAdapter.getItemViewType(position);
            switch (itemType) {
                // Only thread rows have their unread badge cleared on click. A tag that is
                // not a ContactListThread is ignored, so the click still goes through.
                case ContactsAdapter.TYPE_THREAD: {
                    ContactListThread threadView = null;
                    try {
                        threadView = (ContactListThread) v.getTag();
                    } catch (Exception e) {
                    }
                    if ((threadView) != null)
                        threadView.removeUnReadCount();
                    break;
                }
                default:
                    break;
            }

            // The base listener is notified first, then the row opens through the same mapping as
            // a plain item click.
            super.onClickFrontViewView(position, v);
            openChatFragmentView(position, v);
        }

        @Override
        public void onTouchFrontViewView(int position, View v) {
            // Touch-down runs the touch mapping before a possible click or swipe.
            prepareChatFragmentView(position, v);
        }

        @Override
        public void onStartOpen(int position, int action, boolean right) {
            super.onStartOpen(position, action, right);
        }

        @Override
        public void onMoveView(int position, float x, View v, boolean directClick) {
            super.onMoveView(position, x, v, directClick);
            // Only a zero or negative offset is reported. For example, x = -120 forwards the
            // swipe, while x = 30 is passed to the base listener only.
            if (x <= 0) {
                int itemType = mContactsAdapter.getItemViewType(position);
                Object item = mContactsAdapter.getItem(position);
                switch (itemType) {
                    case ContactsAdapter.TYPE_CONTACT:
                    case ContactsAdapter.TYPE_NUMBER:
                        onContactSwipedView((UserDescriptor) item, x, v, directClick);
                        break;
                    // There is no break here. A swiped thread row first clears its unread badge,
                    // then falls through to report the swipe the same way as a group row.
                    case ContactsAdapter.TYPE_THREAD:
                        ContactListThread threadView = (ContactListThread) v.getTag();
                        if ((threadView) != null) {
                            threadView.removeUnReadCount();
                        }
                    case ContactsAdapter.TYPE_GROUP_CONTACT:
                        onThreadSwipedView((ThreadDescriptor) item, x, v, directClick);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On success it removes the thread locally, using the thread id given to the base task, and
     * reloads the threads. On failure it shows the server reason in a long toast.
     */
    private class LeaveGroupAndChatTaskFromContactList extends LeaveGroupAndChatTask {
        public LeaveGroupAndChatTaskFromContactList(String groupId, long threadId) {
            super(groupId, threadId);
        }

        @Override
            protected void onSuccess(String reason, int responseCode) {
            deleteThread(threadId);
        }

        @Override
        protected void onFailure(String reason, int responseCode) {
            ToastUtils.show(InviApplication.getInstance(), getString(R.string.cant_leave_group_with_reason, reason), Toast.LENGTH_LONG);
        }
    }

    /**
     * Same flow as the leave task but for an owner's delete, with its own failure message.
     */
    private class DeleteGroupAndChatTaskFromContactList extends DeleteGroupAndChatTask {
        public DeleteGroupAndChatTaskFromContactList(String groupId, long threadId) {
            super(groupId, threadId);
        }

        @Override
        protected void onSuccess(String reason, int responseCode) {
            deleteThread(threadId);
        }

        @Override
        protected void onFailure(String reason, int responseCode) {
            ToastUtils.show(InviApplication.getInstance(), getString(R.string.cant_delete_group_with_reason, reason), Toast.LENGTH_LONG);
        }
    }

    /**
     * Each run reposts itself one minute later, whether or not it refreshed. It reloads threads
     * only once the adapter exists and the fragment is visible. onPause's
     * removeCallbacksAndMessages is what ends the loop.
     */
    private class RefreshTimeRunnable implements Runnable {
        @Override
        public void run() {
            if (mContactsAdapter != null) {
                if (mVisibileFragment) {
                    Log.d(TAG, "refreshing contacts adapter");
                    refreshContactsListThreads();
                }

            }
            if (mHandler != null)
                mHandler.postDelayed(this, TIME_DELAY_MILLIS);
        }
    }

    /**
     * Result of one load. onLoadFinished checks each of the recentThreads, groups, contacts and
     * messages fields for null before reading it. messages is keyed by Long.
     */
    public static class InviContactsAndRecentThreads {
        public List<ThreadDescriptor> recentThreads = null;
        public Set<UserDescriptor> contacts = null;
        public List<ThreadDescriptor> groups = null;
        public HashMap<Long, List<MessageDescriptor>> messages = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // on stop scrolling
        if (scrollState == SCROLL_STATE_IDLE) {
            int startPosition = view.getFirstVisiblePosition();
            int len = view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1; 
            
            InviPicasso.get();
            // These idle fetches use MainNavigationActivity's default size, while prefetch uses
            // the adapter's per-type item sizes.
            Size size = new Size(MainNavigationActivity.mDefaultWidth, MainNavigationActivity.mDefaultHeight);
            for (int i=0; i<len; ++i) {
                int itemType = mContactsAdapter.getItemViewType(startPosition + i);
                switch (itemType) {
                case ContactsAdapter.TYPE_GROUP_CONTACT:
                case ContactsAdapter.TYPE_THREAD:
                    ThreadDescriptor t = (ThreadDescriptor) mContactsAdapter.getItem(startPosition + i);
                    InviPicasso.load(t.getCoverPhotoUri())
                            .resize(size.widthSize, size.heightSize).centerCrop().noFade().fetch();
                    break;
                case ContactsAdapter.TYPE_CONTACT:
                    UserDescriptor user = (UserDescriptor) mContactsAdapter.getItem(startPosition + i);
                    InviPicasso.load(user.coverUri)
		                    .resize(size.widthSize, size.heightSize).centerCrop().noFade().fetch();
                    break;
                default:
                    break;
                }
            }
            
        }
        
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean goingForward = firstVisibleItem > currFirstItem;
        
        // not moving in either direction
        boolean notMoving = (firstVisibleItem == currFirstItem);
        if (notMoving)
            return;

        // still moving in the same direction
        boolean goingInSameDirection = goingForward == wasGoingForward;

        if (goingInSameDirection) {
            if (goingForward) {
                aggCount += (firstVisibleItem - reversePoint);
            } else {
                aggCount += (reversePoint - firstVisibleItem);
            }
        } else {
            // scroll reversed directions
            aggCount = 0;
        }
        
        reversePoint = firstVisibleItem;
        currFirstItem = firstVisibleItem;
        wasGoingForward = goingForward;

        // Start prefetch images as soon as the x item and every X item thereafter
        if (aggCount >= PREFETCH_EVERY_X_ITEMS) {
            prefetch(currFirstItem, goingForward);
            aggCount = 0;
        }
    }

    /**
     * cancel(true) may interrupt the worker thread, and the loop also checks isCancelled before
     * each item, so an old task stops before the next one is scheduled.
     */
    private void cancelPrefetchTask() {
        // Cancel the current aynctask if there is one
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
    }

    /**
     * Types and items are copied from the adapter on the calling thread, so the background loop
     * reads only these lists. Number rows and headers keep a null item and are skipped. The walk
     * starts at currFirstItem and steps forward or back.
     */
    private void prefetch(int currFirstItem, boolean goingForward) {
        cancelPrefetchTask();
        final List<Integer> itemTypes = new ArrayList<>();
        final List<Object> items = new ArrayList<>();
        for (int j = 0; j < mContactsAdapter.getCount(); j++) {
            int type = mContactsAdapter.getItemViewType(j);
            itemTypes.add(type);
            items.add(type == ContactsAdapter.TYPE_CONTACT || type == ContactsAdapter.TYPE_THREAD || type == ContactsAdapter.TYPE_GROUP_CONTACT ? mContactsAdapter.getItem(j) : null);
        }
        prefetchTask = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                // Parameters arrive in the order given to execute: the start position, then the
                // direction.
                int i = (Integer) params[0];
                boolean isGoingForward = (Boolean)params[1];

                int itemsToFetch = ITEMS_TO_FETCH;
                int itemsFetched = 0;

                Picasso picasso = InviPicasso.get();
                // Sizes come from the adapter's static item dimensions, so the prefetched images
                // match what the rows request.
                int userWidth = ContactsAdapter.contactListItemWidth;
                int userHeight = ContactsAdapter.contactListItemHeight;
                int threadWidth = ContactsAdapter.contactListThreadWidth;
                int threadHeight = ContactsAdapter.contactListhreadHeight;

                // Stops after 31 positions, at either end of the list or on cancel. Forward from
                // 23 in 100 rows visits 23 to 53, and backward from 10 visits 10 down to 0.
                while (itemsFetched <= itemsToFetch && i >= 0 && i < items.size() && ! isCancelled()) {
                    int itemType = itemTypes.get(i);
                    switch (itemType) {
                    case ContactsAdapter.TYPE_GROUP_CONTACT:
                    case ContactsAdapter.TYPE_THREAD:
                        ThreadDescriptor t = (ThreadDescriptor) items.get(i);
                        picasso.load(t.getCoverPhotoUri())
                                .resize(threadWidth, threadHeight)
                                .centerCrop()
                                .fetch();
                        break;
                    case ContactsAdapter.TYPE_CONTACT:
                        UserDescriptor user = (UserDescriptor) items.get(i);
                        // Contacts with a blank cover URI are skipped. Thread cover URIs are
                        // loaded without that check.
                        if (StringUtils.isNotBlank(user.coverUri)) {
                            picasso
                                    .load(user.coverUri)
                                    .resize(userWidth, userHeight)
                                    .centerCrop()
                                    .fetch();
                        }
                        break;
                    default:
                        break;
                    }
                    
                    i += isGoingForward ? 1 : -1;
                    ++itemsFetched;
                }
                
                return null;
            }
        }.execute(Integer.valueOf(currFirstItem), Boolean.valueOf(goingForward));
    }

    /**
     * Closes any swiped-open rows immediately.
     */
    public void closeOpenedItemsNow() {
        mContactList.closeOpenedItemsNow();
    }

    /**
     * Deletes the thread from the local database, closes open swiped rows, then reloads only the
     * threads, so the removed row disappears.
     */
    private void deleteThread(long threadId) {
        DatabaseHelper.getInstance().deleteThread(threadId);
        mContactList.closeOpenedItems();
        refreshContactsListThreads();
    }

    /**
     * The null check covers calls made before onCreateView has found the overlay view.
     */
    public void toggleListOverlay(boolean show) {
        if (listOverlay != null) {
            listOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
