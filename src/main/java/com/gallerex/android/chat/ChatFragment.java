/*
 * Shows one conversation thread as a paginated, swipeable list and turns typed text, emoji,
 * gallery or camera pictures and picked audio into messages sent through a controller chosen from
 * the current MessageChannel type. onCreate resolves mThread from the arguments, starts a loader
 * that later replaces mThread with the stored thread, picks the channel and controller, and builds
 * the list and its adapter; initUI then wires the input bar, status bar and list into the inflated
 * view. Outgoing messages go through sendMessage, which validates, stamps the thread id, adds the
 * row to the feed and hands the message to the controller. Incoming messages, saves, delivery
 * states, progress and previews arrive as broadcasts that UIEventBroadcastReceiver applies to the
 * adapter and to the "last message seen" state shared with the presence handling. While resumed
 * and active, a timer and a text watcher keep the partner informed with IN_CHAT, TYPING,
 * NOT_TYPING and NOT_IN_CHAT presence messages.
 */
package com.gallerex.android.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.BaseServiceActivity;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.actions.IActionBarContainer;
import com.gallerex.android.chat.actions.IMessageActionHandler;
import com.gallerex.android.chat.logic.AbsChatController;
import com.gallerex.android.chat.logic.IChatController;
import com.gallerex.android.chat.logic.invi.InviAdapterLoader;
import com.gallerex.android.chat.logic.invi.InviChatController;
import com.gallerex.android.chat.logic.invi.InviServerChatController;
import com.gallerex.android.chat.logic.sms.SmsChatController;
import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.model.ChatAdapter;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.model.messagetypes.text.view.TextMessageView;
import com.gallerex.android.chat.model.previews.AbsChatItemView;
import com.gallerex.android.chat.model.previews.AbstractRelativeLayoutPreviewView;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.chat.views.edit.UserInputEditText;
import com.gallerex.android.chat.views.emoji.EmojiPopup;
import com.gallerex.android.chat.views.emoji.OnEmojiSelectedListener;
import com.gallerex.android.chat.views.status.GroupStatusBar;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.GroupDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.ProgressUpdateDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.model.descriptors.wrappers.PresenceMessageWrapper;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.EmojiParser;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.JSON.messages.PresenceMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.utils.StringUtils;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.adapter.IPaginatedAdapterLoader;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashMap;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.simplifiers.SimpleTextWatcher;
import com.gallerex.android.utils.telephony.PhoneContactsCache;
import com.gallerex.android.view.widgets.CustomFontTextView;
import com.gallerex.android.view.widgets.SwipeContactsListView.BaseSwipeContactsListViewListener;
import com.gallerex.android.view.widgets.SwipeContactsListView.SwipeContactsListView;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;
import com.gallerex.android.view.widgets.catalog.ListCatalog;
import com.gallerex.android.view.widgets.catalog.OnCatalogItemSelectedListener;
import com.gallerex.android.view.widgets.catalog.OnScrollSpeedListener;
import com.gallerex.android.view.widgets.catalog.PopupMenu;
import com.gallerex.textstyle.EmojiSpan;
import com.gallerex.textstyle.SmileyParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity is cast to IChatContentListFragmentContainer, IChatFragmentContainer,
 * MainNavigationActivity, BaseServiceActivity and ActionBarActivity in different methods, so it
 * has to be all of these or those casts throw ClassCastException.
 */
public class ChatFragment extends Fragment implements View.OnClickListener, MediaController.IMediaSupervisor,
        UserInputEditText.OnKeyPreImeListener, NetworkStateManager.INetworkStateListener, OnEmojiSelectedListener,
        InviAccountManager.OnInviAccountUpdatedListener, LoaderManager.LoaderCallbacks<ThreadDescriptor>,
        IMediaControllerStateListener {
    /**
     * Id of the single loader started in onCreate; its ThreadLoader result arrives in
     * onLoadFinished and replaces mThread.
     */
    public static final int LOADER_ID = 200;
    public static final String TAG = "ChatFragment";

    /**
     * Argument keys filled by newInstance; EXTRA_MESSAGE is removed from the bundle once
     * initFromArguments has queued the shared message, so it is consumed a single time.
     */
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_THREAD = "thread";
    public static final String EXTRA_GROUP = "group";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_CHANNEL = "messageChannel";
    /**
     * Compared with MessageChannel.getType() in getChatController and canSendPictureMessages to
     * choose the controller class and the picture rule.
     */
    public static final int CHAT_TYPE_INVI = 0;
    public static final int CHAT_TYPE_INVI_SERVER = 3;
    /**
     * Request codes that onActivityResult switches on; REQUESTCODE_PICK_AUDIO has package
     * visibility while the others are private.
     */
    private static final int REQUESTCODE_SELECT_PICTURE = 1;
    private static final int REQUESTCODE_FACEBOOK_LOGIN = 2;
    private static final int REQUESTCODE_PICK_IMAGE_CAMERA = 3;
    private static final int REQUESTCODE_SAVE_CONTACT = 4;
    static final int REQUESTCODE_PICK_AUDIO = 5;
    private static final int MENU_CALL = 0;
    private static final int MENU_SAVE_CONTACT = 1;
    private static final int MENU_VIEW_CONTACT = 2;
    private static final int MENU_ARCHIVE = 3;
    private static final int MENU_UNARCHIVE = 4;
    private static final int MENU_SETTINGS = 5;

    /**
     * Step counter of the education swipe: animateEducationOpenRunnable raises it to 21 and
     * animateEducationCloseRunnable lowers it back to 0, with the fake finger at x = 10 + 10 *
     * timesAnimated, so it travels from 10 to 220 and back.
     */
    public int timesAnimated = 0;
    /**
     * Fixed-rate presence timer created in onResume and cancelled and cleared in onStop; each
     * onResume cancels the previous one first so only one timer sends presence at a time.
     */
    Timer inChatSenderTimer = null;
    Timer mAnimateEducation = null;

    private ImageButton mAddButton;
    private EditText mSearchInput;
    private ImageButton mSendButton;
    private UserInputEditText mUserInput;
    private LinearLayout mInputBar;
    private ViewGroup mChatView;
    private IChatContentListFragmentContainer mCallback;
    private MediaController mMediaController = null;
    private ListCatalog mChatContent = null;
    private EmojiPopup mEmojiPopup;
    private ChatAdapter mChatAdapter;
    private OnlinePresenceTextWatcher mOnlinePresenceTextWatcher;
    private EmoticonTextWatcher mEmoticonTextWatcher;
    private PopupMenu mAddMenu;
    /**
     * Read by updateAddButtonState and by SearchInputTextWatcher, which only schedules catalog
     * searches while this is true.
     */
    private boolean mIsCatalogShowing = false;
    private GroupDescriptor mGroup = null;
    /**
     * The thread on screen; an id of -1 means it is not yet in the database, and the MESSAGE_SAVED
     * branch of the UI event receiver replaces that id once the first message is saved. The
     * thread-updated receiver and onLoadFinished can swap in a new instance.
     */
    protected ThreadDescriptor mThread = null;
    /**
     * Adapter position of the single row whose action bar is open, or -1 when none is open; kept
     * in step with ChatAdapter.setCurrentViewShowingActionBar.
     */
    private int mCurrentViewShowingActionBarIndex = -1;
    /**
     * One shared or forwarded message waiting for sendPendingMessageIfReady; a newer one replaces
     * it.
     */
    private MessageDescriptor mPendingMessage = null;
    private boolean mEmojiSwipeEnabled;
    /**
     * Creation time of the newest message reported SENT; a SENT report for an older message leaves
     * mLastSentMessageUuid unchanged.
     */
    private long mLastSentMessageTime;
    /**
     * Picture location read when the camera request returns; cleared after the picture message is
     * sent.
     */
    private String mCameraPhotoUri = null;
    /**
     * mChatController and mMessageChannel are set together in setMessageChannel, so the controller
     * matches the channel type.
     */
    private IChatController mChatController = null;
    protected MessageChannel mMessageChannel = null;
    /**
     * Becomes true once, on the first finished page; until then pending messages wait and
     * onChatReady is not reported.
     */
    private boolean mIsFirstPageLoaded = false;
    protected GroupStatusBar mGroupStatusBar;
    private ImageView educationPointerView = null;
    private PopupWindow popUp;
    /**
     * Cleared when the education overlay is touched; every delayed education runnable checks it
     * and stops if it is false.
     */
    private boolean continueEducation = true;
    /**
     * Shared by OnlinePresenceTextWatcher and the presence timer task: while true the timer sends
     * TYPING instead of IN_CHAT.
     */
    private boolean mIsTyping = false;
    /**
     * When positive at initUI time, onMediaStart is replayed with it so the list keeps the height
     * it had beside the media view.
     */
    public int headerHeight = 0;
    private BroadcastReceiver threadUpdatedReceiver;
    private BroadcastReceiver photoChangedReceiver;
    /**
     * Wall-clock time of the last onPause; 0 means no pause yet, and onResume then skips counting
     * new messages.
     */
    private long mPauseTime = 0;
    /**
     * Created with the fragment, so it posts the education runnables to the thread that built the
     * fragment.
     */
    private Handler educationHandler = new Handler();
    private TextView educationOverlay;

    private Animation mCatalogShowAnimation;
    private Animation mCatalogHideAnimation;
    private UIEventBroadcastReceiver mUIEventReceiver;

    /**
     * Any of the four values may be null; initChatThread prefers the user over the thread, and
     * initMessageChannel prefers the given channel over the thread's current one.
     */
    public static ChatFragment newInstance(ThreadDescriptor thread, UserDescriptor user,
            MessageDescriptor messageToShare, MessageChannel messageChannel) {
        Log.d(TAG, "newInstance");
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_USER, user);
        args.putParcelable(EXTRA_THREAD, thread);
        args.putParcelable(EXTRA_MESSAGE, messageToShare);
        args.putParcelable(EXTRA_MESSAGE_CHANNEL, messageChannel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; state
     * travels in the arguments set by newInstance.
     */
    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated with no parent, so the root's layout parameters are applied by the container
        // later; mChatView is kept for the education view lookups.
        mChatView = (ViewGroup) inflater.inflate(R.layout.chat_fragment, null);
        return (View) mChatView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Depends on mThread and mChatContent, which onCreate builds; the fragment lifecycle runs
        // onCreate before onViewCreated.
        initUI(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Kept for onUserSwipedChatItem; notifySlidingPaneItemMoved checks it for null because
        // swipes can be reported before this runs.
        mCallback = (IChatContentListFragmentContainer) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Must come first: the loader callback, initMessageChannel and InviAdapterLoader all read
        // mThread.
        initChatThread();

        // Start loading thread
        getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
        // Chooses the channel and controller before any message can be sent; a null channel leaves
        // both unset.
        initMessageChannel();
        mChatAdapter = new ChatAdapter(getActivity());
        List<MessageDescriptor> messages = null;
        // Only a stored thread (id other than -1) can have cached messages in the activity; for a
        // new chat messages stays null and the adapter is told nothing was preloaded.
        if (mThread.getId() != -1L) {
            messages = ((MainNavigationActivity)getActivity()).getMessages(mThread.getId());
        }
        // The loader gets this fragment, the thread and the preloaded list, and the list widget
        // uses it to fetch pages into mChatAdapter.
        IPaginatedAdapterLoader<MessageDescriptor> adapterLoader = new InviAdapterLoader(this, mThread, messages);
        // The list is built here rather than in onCreateView, so initUI can insert it into the
        // view switcher and re-show it with the same adapter.
        mChatContent = (ListCatalog) LayoutInflater.from(getActivity()).inflate(R.layout.chat_content, null);
        mChatContent.setPaginatedAdapter(mChatAdapter, adapterLoader, false, messages != null);

        // Reacts to thread updates only for the thread on screen (by ThreadDescriptor.equals); the
        // global current thread is replaced only while resumed so a fragment in the background
        // cannot overwrite it. The container is then told to redraw chat details.
        getActivity().registerReceiver(
                threadUpdatedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ThreadDescriptor updatedThread = intent.getParcelableExtra(IntentConsts.EXTRA_THREAD);
                        if (updatedThread != null && mThread != null && updatedThread.equals(mThread)) {
                            mThread = updatedThread;
                            if (isResumed()) {
                                AppModel.currentChatThread = mThread;
                            }
                            IChatFragmentContainer container = getContainer();
                            if (container != null) {
                                container.onChatDetailsChanged();
                            }
                        }
                    }
                }, new IntentFilter(IntentConsts.ACTION_THREAD_UPDATED)
        );

        // Photo changes are handled in onPhotoChanged; this receiver and the one above are
        // unregistered in onDestroy.
        getActivity().registerReceiver(photoChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPhotoChanged(intent);
            }
        }, new IntentFilter(IntentConsts.ACTION_USER_PHOTO_CHANGED));

        // The third argument is passed through to UIEvents unchanged; the receiver is unregistered
        // in onDestroy.
        UIEvents.registerReceiver(getActivity(), mUIEventReceiver = new UIEventBroadcastReceiver(), 999);
    }

    /**
     * Acts only when the changed user is this thread's current partner by normalized address; the
     * new cover is read from SharedPreferencesHashMap under a key built from the id, so id 5551234
     * reads "U_5551234_PHOTO". The status bar image is refreshed only if that user has an image
     * view there.
     */
    protected void onPhotoChanged(Intent intent) {
        if (mThread != null) {
            String uid = intent.getStringExtra(IntentConsts.EXTRA_USER_ID);
            if (mThread.getCurrentMessageChannel().getNormalizedAddress().equals(uid)) {
                SharedPreferencesHashMap map = SharedPreferencesHashMap.instance;
                mThread.setCoverPhotoUri(map.get(String.format("U_%s_PHOTO", uid)));
                ((MainNavigationActivity) getActivity()).setPhotoFromThread(mThread, null);

                // SET GROUP STATUS BAR IMAGE
                GroupStatusBar.GroupStatusBarImageView iv = mGroupStatusBar.getUserIdToImageViewMap().get(uid);
                if (iv != null) {
                    mGroupStatusBar.setChatPhoto(uid, iv, false);
                }
            }
        }
    }

    /**
     * Builds a temporary UserDescriptor holding the partner address and current cover and asks
     * PhotoSyncService to sync it; the application context is used so the start does not depend on
     * the fragment's activity.
     */
    protected void refreshPhotos() {
        Context context = InviApplication.getInstance();
        UserDescriptor user = new UserDescriptor();
        user.username = mThread.getCurrentMessageChannel().getNormalizedAddress();
        user.coverUri = mThread.getCoverPhotoUri();
        context.startService(new Intent(context, PhotoSyncService.class).setAction(IntentConsts.ACTION_SYNC_USER).putExtra(IntentConsts.EXTRA_USER, user));
    }

    /**
     * The channel in the arguments wins; otherwise the thread's current channel is used, and null
     * leaves the channel and controller untouched because setMessageChannel ignores null.
     * onInviAccountUpdated calls this again after clearing mMessageChannel so the equality check
     * cannot skip the rebuild.
     */
    protected void initMessageChannel() {
        Log.d(TAG, "initMessageChannel");
        Bundle args = getArguments();
        Logger.d(TAG, "initMessageChannel");
        MessageChannel messageChannel = args.getParcelable(EXTRA_MESSAGE_CHANNEL);
        if (messageChannel == null) {
            if (mThread != null) {
                messageChannel = mThread.getCurrentMessageChannel();
            }
            else {
                messageChannel = null;
            }
        }

        setMessageChannel(messageChannel);
    }

    private boolean isAccountActive() {
        return InviAccountManager.getInstance().isAccountActive();
    }

    /**
     * Runs on every onResume, after the draft restore there, so text shared in through
     * Intent.EXTRA_TEXT replaces the restored draft.
     */
    private void initFromArguments() {
        Log.d(TAG, "initFromArguments");
        Bundle args = getArguments();
        String text = args.getString(Intent.EXTRA_TEXT);
        // handle send intents
        if (text != null && text.length() > 0) {
            // setUserInput mutes the presence watcher so filling the box does not send TYPING.
            setUserInput(text);
        }
        MessageDescriptor message = args.getParcelable(EXTRA_MESSAGE);
        if (message != null) {// shared message
            message.setFlag(MessageDescriptor.FLAG_PENDING_REFRESH);// set
                               // the
                               // flag
            mPendingMessage = message;
            // initFromArguments runs on every resume; removing the key keeps the shared message
            // from being queued again.
            args.remove(EXTRA_MESSAGE);

            sendPendingMessageIfReady();
        }
    }
    /**
     * Only one pending slot exists: a message added before the previous one went out replaces it.
     * Null is ignored.
     */
    public void addPendingMessage(MessageDescriptor message) {
        if (message != null) {
            mPendingMessage = message;
            sendPendingMessageIfReady();
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkStateManager.NetworkState state) {
        // Offline in a one-to-one chat makes the same setUserActive call an IN_CHAT presence
        // makes, with false rather than the true a TYPING presence passes, so the partner is not
        // shown as typing while the connection is down.
        boolean connected = state == NetworkStateManager.NetworkState.CONNECTED;
        mGroupStatusBar.setNetworkConnected(connected);
        if (!connected && !mThread.isGroup()) {
            mGroupStatusBar.setUserActive(mThread.getCurrentMessageChannel().getAddress(), false);
        }
    }

    /**
     * Called from initFromArguments, addPendingMessage and onAdapterPageFinishedLoading, so
     * whichever of the three conditions becomes true last triggers the send. The current channel
     * is stamped first because the message came from elsewhere; validation shows an alert if it
     * cannot be sent, and the slot is cleared either way.
     */
    private void sendPendingMessageIfReady() {
        Log.d(TAG, "sendPendingMessageIfReady");
        if (mPendingMessage != null && getServiceActivity().isServiceConnected() && mIsFirstPageLoaded) {
            mPendingMessage.setMessageChannel(mMessageChannel);
            sendMessage(mPendingMessage, true, true);
            mPendingMessage = null;
        }
    }

    /**
     * Assumes the host activity is a BaseServiceActivity; a different host throws
     * ClassCastException.
     */
    public BaseServiceActivity getServiceActivity() {
        Log.d(TAG, "getServiceActivity");
        return (BaseServiceActivity) getActivity();
    }

    /**
     * Seeds the adapter's last-added time from the thread when it is still 0, then picks the
     * scroll by how far the user is from the bottom after adding: with 50 rows and last visible
     * index 45 the gap is 5, at most 8, so it scrolls smoothly; with last visible 30 the gap is 20
     * and it jumps. Footer views are added to the target so it lands past them.
     */
    private void addMessageToFeed(MessageDescriptor message) {
        if (mChatAdapter.getLastAddedMessageTime() == 0) {
            mChatAdapter.setLastAddedMessageTime(mThread.getLastModifiedDate());
        }
        mChatAdapter.addMessage(message);
        int lastVisibleChild = mChatContent.getLastVisibleChildIndex();
        int numChildren = mChatAdapter.getCount();
        int footerAddition = mChatContent.getList().getFooterViewsCount();
        if (numChildren - lastVisibleChild <= 8) { // if user has scrolled most
                                                   // way up the list, just
                                                   // smoothly scroll to the
                                                   // bottom. Otherwise just
                                                   // quickly go to the bottom
            mChatContent.smoothScrollTo(mChatAdapter.getCount() + footerAddition);
        }
        else {
            mChatContent.setSelectedPosition(mChatAdapter.getCount() + footerAddition);
        }
    }

    /**
     * The presence watcher is switched off around the programmatic change so it does not count as
     * typing.
     */
    private void setUserInput(String text) {
        mOnlinePresenceTextWatcher.disable();
        mUserInput.setText(text);
        mOnlinePresenceTextWatcher.enable();
    }

    /**
     * A user argument starts a fresh ThreadDescriptor from that username; otherwise the thread
     * argument is used. Either result is also published as AppModel.currentChatThread.
     */
    public void initChatThread() {
        Bundle args = getArguments();
        UserDescriptor user = args.getParcelable(EXTRA_USER);
        if (user != null) {
            AppModel.currentChatThread = mThread = new ThreadDescriptor(user.username);
        }
        else {
            AppModel.currentChatThread = mThread = args.getParcelable(EXTRA_THREAD);
        }
    }

    /**
     * Copies the user's display name into both the display name and the chat title of the loaded
     * thread before onLoadFinished applies its own fallbacks.
     */
    private void setTempThreadData(ThreadDescriptor thread, UserDescriptor user) {

        thread.setDisplayName(user.displayName);
        thread.setChatTitle(user.displayName);

    }

    /**
     * Reads mThread and mChatContent from onCreate and the media controller from the container, so
     * the activity has to be attached and implement IChatFragmentContainer here.
     */
    private void initUI(View root) {
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
        mMediaController = getContainer().getChatMediaController();
        mMediaController.setMediaControllerStateListener(this);

        mInputBar = (LinearLayout) root.findViewById(R.id.input_bar);
        mAddButton = (ImageButton) mInputBar.findViewById(R.id.add_button);
        mAddButton.setOnClickListener(this);
        // The add button is rotated 45 degrees while the media controller is open
        // (onMediaControllerOpened and Closed rotate by plus and minus 45 over 150 ms); if it is
        // already open when the view is rebuilt, the rotation is applied at once so the angle
        // matches the state.
        if (getMediaController().isShowing()) {
            mAddButton.animate().rotationBy(45).setDuration(0).start();
        }

        mSendButton = (ImageButton) mInputBar.findViewById(R.id.send_button);
        mSendButton.setOnClickListener(this);

        mGroupStatusBar = (GroupStatusBar) root.findViewById(R.id.group_status_bar);
        // A one-to-one chat gets a status bar of content width and 30 dp height pinned bottom
        // centre; group chats keep the layout from the XML.
        if (!mThread.isGroup()) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    DisplayUtils.dipToPixels(30));
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mGroupStatusBar.setLayoutParams(params);
        }
        initCoverPhoto(root);

        mOnlinePresenceTextWatcher = new OnlinePresenceTextWatcher();
        mEmoticonTextWatcher = new EmoticonTextWatcher();

        mUserInput = (UserInputEditText) mInputBar.findViewById(R.id.user_input);
        mUserInput.setOnKeyPreImeListener(this);
        // Applies to the whole activity window, so the layout shrinks above the soft keyboard
        // instead of being covered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The emoticon watcher is attached once here; the presence watcher is attached in
        // onResume.
        mUserInput.addTextChangedListener(mEmoticonTextWatcher);
        mUserInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Send fires on IME_ACTION_SEND, or on IME_NULL (for example the enter key) when
                // the input type lacks TYPE_TEXT_FLAG_MULTI_LINE; with that flag set, enter is
                // left to the editor.
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (((mUserInput.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
                                && actionId == EditorInfo.IME_NULL)) {
                    onSendButtonClicked();
                    handled = true;
                }

                return handled;
            }
        });

        // Fling and double tap toggle the emoji popup only when the matching setting is on; both
        // settings are read in notifyOpened.
        mUserInput.setOnFlingListener(new UserInputEditText.OnUserInputFlingListener() {
            @Override
            public void onUserInputFling() {
                if (mEmojiSwipeEnabled) {
                    toggleEmojiPopup();
                }
            }

            @Override
            public void onUserInputDoubleTap() {
                if (mEmojiDoubleTapEnabled) {
                    toggleEmojiPopup();
                }
            }
        });

        mSearchInput = (EditText) mInputBar.findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(new SearchInputTextWatcher());

        ((ViewGroup) root.findViewById(R.id.view_switcher)).addView(mChatContent, 0);
        mChatContent.setHeader();
        //adjust visible chatcontent when returning from media view
        if (headerHeight > 0) {
            // Replays the saved media height so the list is shortened exactly as it was before the
            // view was rebuilt.
            onMediaStart(headerHeight);
        }
        mChatContent.registerForContextMenu(this);
        // Taps are ignored while the tapped row is swiped open, and text rows never open the
        // viewer; other rows open the media viewer on that item.
        mChatContent.setOnItemSelectedListener(new OnCatalogItemSelectedListener<ICatalogAdapterItemModel>() {
            @Override
            public void onCatalogItemSelected(long itemId, int position, View view, ICatalogAdapterItemModel item) {
                // Don't load items and open viewer if sliding pane is open
                // (press on chat while side menu is open) on on touch event
                SwipeContactsListView list = (SwipeContactsListView) mChatContent.getList();
                if (!list.isItemOpenAtPosition(position)) {
                    AbsChatItemView messageView = (AbsChatItemView)view;
                    if (!(messageView instanceof TextMessageView)) {
                        loadItemsAndOpenMediaViewer((AbsChatItemModel)item);
                    }
                }
            }
        });
        // Image loading is paused above speed 10 and resumed below it; at exactly 10 the loader
        // stays as it is. Any scroll other than idle closes the open row action bar.
        mChatContent.setOnScrollListener(new OnScrollSpeedListener(){
            @Override
            protected void onScrollSpeedChanged(int speed) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                boolean isPaused = imageLoader.isPaused();
                if (speed > 10 && !isPaused) {//Adjust scroll speed
                    imageLoader.pause();
                }
                else if (speed < 10 && isPaused) {
                    imageLoader.resume();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    dismissCurrentViewShowingActionBar();
                }
            }
        });
        // The host activity handles drags on the list.
        mChatContent.setOnDragListener((MainNavigationActivity)getActivity());
        //setup swipe list view
        mChatContent.setSwipeListViewListener(new ChatContentListSwipeListViewListener());
        mChatContent.setAnimateSwipeLeft(true);

        // Set swipe list view right offset to the screen width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        mChatContent.setOffsetRight(width);
    }

    /**
     * Forwards swipe open and close to the activity; mCallback is null until onActivityCreated.
     */
    private void notifySlidingPaneItemMoved(boolean closed) {
        if (mCallback != null) {
            mCallback.onUserSwipedChatItem(closed);
        }
    }

    /**
     * Load item into the media viewer and open it
     */
    private void loadItemsAndOpenMediaViewer(AbsChatItemModel item) {
        // Load all items
        List<MessageDescriptor> messages = new ArrayList<MessageDescriptor>();
        // Every MessageDescriptor or PreviewDescriptor row contributes its owning message in
        // adapter order; other row models are skipped. A message with several preview rows is
        // added once per row.
        for (int i = 0; i < mChatAdapter.getCount(); ++i) {
            AbsChatItemModel model = mChatAdapter.getItem(i);
            if (model instanceof MessageDescriptor || model instanceof PreviewDescriptor) {
                MessageDescriptor md = model.getMessage();
                messages.add(md);
            }
        }
        // The viewer is positioned by the tapped row's message id within the collected list.
        long currentMessageId = item.getMessage().getId();
        mMediaController.openMediaViewer();
        mMediaController.openMediaViewerWithMessages(messages, currentMessageId);
    }

    /**
     * Toggles one row's action bar; the position is read before dismissCurrentViewShowingActionBar
     * because that call resets the stored index to -1. Only one row has an open bar at a time.
     */
    public void onActionBarButtonClicked(AbstractRelativeLayoutPreviewView messageView) {
        if (messageView.isActionBarShowing()) {
            dismissCurrentViewShowingActionBar();
        }
        else {
            int position = mChatContent.getPositionForView(messageView);
            dismissCurrentViewShowingActionBar();
            messageView.showActionBar(true);
            mCurrentViewShowingActionBarIndex = position;
            mChatAdapter.setCurrentViewShowingActionBar(position);
        }
    }

    /**
     * Assumes the host activity implements IChatFragmentContainer.
     */
    private IChatFragmentContainer getContainer() {
        return (IChatFragmentContainer) getActivity();
    }

    public void initCoverPhoto(View root) {
        Log.d(TAG, "initCoverPhoto");
    }

    /**
     * Callbacks the host activity provides: readiness after the first page, the shared media
     * controller, detail refresh, access back to this fragment and forwarding of synthetic touch
     * events to the sliding pane.
     */
    public static interface IChatFragmentContainer {
        public void onChatReady();
        MediaController getChatMediaController();
        void onChatDetailsChanged();
        ChatFragment getChatFragment();
        void slidingPaneEvent(MotionEvent ev);
    }

    public static interface IChatContentListFragmentContainer {
        void onUserSwipedChatItem(boolean closed);
    }

    /**
     * Only the first finished page acts: it flushes a waiting pending message, scrolls to the
     * bottom and reports readiness. isAdded guards the report because loading can finish after the
     * fragment is detached.
     */
    public void onAdapterPageFinishedLoading() {
        Log.d(TAG, "onAdapterPageFinishedLoading");
        if (!mIsFirstPageLoaded) {
            mIsFirstPageLoaded = true;
            sendPendingMessageIfReady();
            scrollToBottom();
            if (isAdded()) {
                getContainer().onChatReady();
            }
        }
    }
    public ThreadDescriptor getThread() {
        return mThread;
    }

    /**
     * Only a row that is on screen can be told to hide its bar; off-screen rows are reached
     * through the adapter, which is given -1 so the row draws closed when it scrolls back.
     */
    private void dismissCurrentViewShowingActionBar() {
        if (isCurrentViewShowingActionBarVisible()) {
            IActionBarContainer previousView = (IActionBarContainer) mChatContent
                    .getViewAt(mCurrentViewShowingActionBarIndex);
            previousView.hideActionBar(true);
        }
        mCurrentViewShowingActionBarIndex = -1;
        mChatAdapter.setCurrentViewShowingActionBar(-1);
    }

    /**
     * True only for a set index inside the visible range: index 12 with first visible 10 and last
     * visible 20 is true, index 25 is false.
     */
    private boolean isCurrentViewShowingActionBarVisible() {
        return mCurrentViewShowingActionBarIndex != -1
                && mCurrentViewShowingActionBarIndex >= mChatContent.getFirstVisibleChildIndex()
                && mCurrentViewShowingActionBarIndex <= mChatContent.getLastVisibleChildIndex();
    }

    @Override
    public void onMediaControllerOpened() {
        Log.d(TAG, "onMediaControllerOpened");
        mAddButton.animate().rotationBy(45).setDuration(150).start();
    }

    @Override
    public void onMediaControllerClosed() {
        Log.d(TAG, "onMediaControllerClosed");
        mAddButton.animate().rotationBy(-45).setDuration(150).start();
    }

    /**
     * mActive is true from notifyOpened until onStop and gates the presence messages;
     * mVisibileFragment is set by hideFragment.
     */
    private boolean mActive = false;
    private boolean mVisibileFragment = false;

    /**
     * Stops the presence timer first so no IN_CHAT goes out after the NOT_IN_CHAT sent here, and
     * only an active chat announces that it was left. Resetting the watcher clears the typing flag
     * and its pending timeout.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (inChatSenderTimer != null) {
            inChatSenderTimer.cancel();
        }
        inChatSenderTimer = null;
        if(mActive){
            sendPresenceMessage(Status.NOT_IN_CHAT);
        }
        mOnlinePresenceTextWatcher.reset();
        mActive = false;
    }

    /**
     * Throwable is caught so an error in a button handler is logged instead of ending the app.
     */
    @Override
    public void onClick(View button) {
        try        {
            switch (button.getId()) {
                case R.id.add_button:
                    onAddButtonClicked();
                break;

                case R.id.send_button:
                    onSendButtonClicked();
                break;
            }
        }
        catch (Throwable e) {
            Logger.e(TAG, e);
        }

    }

    /**
     * A thread with id -1 has never been stored, so it has no notification to cancel.
     */
    private void cancelThreadNotification() {
        if (mThread == null) {
            return;
        }

        if (mThread.getId() != -1) {
            NotificationUtils.cancel(mThread);
        }
    }

    private InviAccountManager getInviAccountManager() {
        return InviAccountManager.getInstance();
    }
    /**
     * Set in onPause and cleared in onResume and onDestroy; the first onResume after creation sees
     * false and skips notifyOpened, while each resume after a pause calls it.
     */
    private boolean paused = false;

    /**
     * For a stored thread the draft and the last-seen time (as a decimal string) are written to
     * the database so onResume can restore them; listeners added in onResume are removed and the
     * pause time is kept for the new-message count.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        try {
            paused = true;
            Logger.d(TAG, "onPause");
            cancelThreadNotification();
            // Allow sync again once out of the chat
            AppModel.syncAllowed = true;

            getInviAccountManager().removeOnInviAccountUpdatedListener(this);

            if (mThread != null && mThread.getId() != -1) {
                mThread.setDraft(mUserInput.getText().toString());
                mThread.setLastSeenString(String.valueOf(mLastSeenInChat));
                DatabaseHelper.getInstance().savePostChatThreadParams(mThread);
                shouldRefreshOnPause = true;
            }
            NetworkStateManager.getInstance().removeListener(this);
            mPauseTime = System.currentTimeMillis();
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Undoes onPause: re-registers listeners, restores the draft and the acknowledgement state
     * from the thread, reloads the list if messages arrived meanwhile, restarts the presence timer
     * and applies the arguments.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        Analytics.trackScreen("screen_chat");
        if (paused) {
            mActive = true;
            notifyOpened();
        }
        paused = false;
        // Input type flags come from AppModel on every resume, so changes made while away take
        // effect.
        mUserInput.setRawInputType(AppModel.chatInputTypeFlags);
        // Don't sync while chatting
        AppModel.syncAllowed = false;
        NetworkStateManager.getInstance().addListener(this);
        Logger.d(TAG, "onResume");
        cancelThreadNotification();

        getInviAccountManager().addOnInviAccountUpdatedListener(this);

        // Restore draft
        String draft = mThread.getDraft();
        // An empty or null draft leaves the box as it is.
        if (draft != null && draft.length() > 0) {
            mUserInput.setText(draft);
        }
        // The acknowledgement state is restored from the thread before the indicator is
        // recomputed, since updateLastMessageSeenIndicator reads only these fields.
        mLastSentMessageUuid = mThread.getLastSentMessageUuid();
        mLastAcknowledgedMessageUuid = mThread.getLastAcknowledgedMessageUuid();
        mLastAcknowledgedMessageTime = mThread.getLastAcknowledgedMessageTime();
        updateLastSeenInChatTime(mThread.getLastSeenTime());
        updateLastMessageSeenIndicator();

        // Update chat
        long newMessagesSincePause = (mPauseTime > 0) ? DatabaseHelper.getInstance().getMessageCountSince(mThread.getId(), mPauseTime) : 0;
        if (newMessagesSincePause > 0) {
            Logger.d(TAG, "There are " + newMessagesSincePause + " new messages since pause. Reloading chat...");
            mChatContent.resetPaginatedAdapter();
        }

        // A fixed-rate Timer with a 0 ms first delay runs at once and then every 30000 ms on the
        // Timer's own thread; it sends nothing while inactive or paused.
        long millisecodsWaitTime = 30000;
        try {
            // Send in chat presence messages every 30 seconds
            // as long as we are in the "active" state
            if (inChatSenderTimer != null) {
                inChatSenderTimer.cancel();
            }
            inChatSenderTimer = new Timer();
            inChatSenderTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(mActive && !paused){
                        if(mIsTyping) {
                            sendPresenceMessage(Status.TYPING);
                        } else {
                            sendPresenceMessage(Status.IN_CHAT);
                        }
                    }
                }
            }, 0, millisecodsWaitTime);
            mUserInput.addTextChangedListener(mOnlinePresenceTextWatcher);

            // Inside the try so an error in shared-input handling is logged rather than ending
            // onResume.
            initFromArguments();
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
    /**
     * The hint is picked in order: swipe setting, double-tap setting, group chat, titled chat
     * (title formatted into the string), then the default; a group with swipe enabled shows the
     * swipe hint.
     */
    public void notifyOpened() {
        Log.d(TAG, "notifyOpened");
        mEmojiDoubleTapEnabled = Settings.emojiDoubleTapEnabled();
        mEmojiSwipeEnabled = Settings.emojiSwipeEnabled();

        if (mEmojiSwipeEnabled) {
            mUserInput.setHint(R.string.user_input_hint_swipe);
        }
        else if (mEmojiDoubleTapEnabled) {
            mUserInput.setHint(R.string.user_input_hint_double_tap);
        }
        else if (mThread != null && mThread.isGroup()) {
            mUserInput.setHint(R.string.user_group_input_hint_default);
        }
        else if (mThread != null) {
            mUserInput.setHint(String.format(getResources().getString(
                    R.string.user_ask_specific_input_hint_default), mThread.getChatTitle()));
        }
        else {
            mUserInput.setHint(R.string.user_ask_input_hint_default);
        }

        mActive = true;
        if(mThread != null && !mThread.isGroup()){
            // In a one-to-one chat the partner is added to the status bar so presence updates have
            // an entry to change.
            mGroupStatusBar.addMemberToGroup(mThread.getCurrentMessageChannel().getAddress());
        }
        refreshPhotos();
        sendPresenceMessage(Status.IN_CHAT);
        //mark all received messages as READ
        if (mThread.getId() != -1) {
            // Marking as read touches the database and the service, so it runs on
            // AsyncTaskExecutor; a new thread has nothing to mark.
            AsyncTaskExecutor.getInstance().execute(new readMessagesRunnable());
        }
        // The swipe education runs once for one-to-one chats, recorded through
        // Settings.setOpenedChatView.
        if(!mThread.isGroup() && Settings.isFirstTimeOpeningChatView()){
            showEducation();
            Settings.setOpenedChatView();
        }
    }
    /**
     * Runs off the UI thread: clears the unread count in memory and in the database, then sends a
     * read message for each RECEIVED message of a one-to-one chat through the activity's service,
     * so the activity must still be attached.
     */
    public class readMessagesRunnable implements Runnable {
        @Override
        public void run(){
            mThread.setUnreadMessageCount(0);
            DatabaseHelper.getInstance().resetThreadUnreadCount(mThread);
            List<MessageDescriptor> messages = DatabaseHelper.getInstance().loadAllMessages(mThread.getId(),
                    MessageDeliveryStatus.RECEIVED, 0, 0);
            if(messages != null){
                for(MessageDescriptor msg : messages){
                    MessageDeliveryStatus deliveryStatus = msg.getDeliveryStatus();
                    if (deliveryStatus == MessageDeliveryStatus.RECEIVED && !mThread.isGroup()) {
                        MessageDescriptor msgToSend = MessageFactory.newMessageReadMessage(msg);
                        getServiceActivity().getService().sendReadMessage(msgToSend);
                    }
                }
            }
        }
    }

    /**
     * A window-sized transparent TextView is added to the window manager as a system overlay so it
     * takes every touch; a touch anywhere ends the education. While it lasts, a pointer image and
     * popup are shown and synthetic drags sent through slidingPaneEvent demonstrate the swipe.
     */
    private void showEducation() {
        continueEducation = true;

        educationOverlay = new TextView(getActivity());
        educationOverlay.setText("");

        educationOverlay.setWidth(DisplayUtils.getDisplayMetrics().widthPixels);
        educationOverlay.setHeight(DisplayUtils.getDisplayMetrics().heightPixels);

        educationOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the flag first stops every queued education runnable at its next check.
                continueEducation = false;
                if(educationPointerView != null) educationPointerView.setVisibility(View.GONE);
                if(popUp != null) popUp.dismiss();
                if(mChatView != null) {
                    ((ImageView) mChatView.findViewById(R.id.education_swish)).setVisibility(View.GONE);
                    ((FrameLayout) mChatView.findViewById(R.id.education_view_container)).setVisibility(View.GONE);
                }

                // A synthetic ACTION_UP at x 10, y 800 ends the drag started by
                // animateEducationOpenRunnable, whose events use the same y; the event time is set
                // 100 ms after the down time.
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                float x = 10.0f;
                float y = 800.0f;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_UP,
                        x,
                        y,
                        metaState
                );

                try {
                    getContainer().slidingPaneEvent(motionEvent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Errors from removing the overlay are caught and printed, and the field is
                // cleared so onBackPressed stops routing to it.
                try{
                    if(educationOverlay != null) {
                        getActivity().getWindowManager().removeViewImmediate(educationOverlay);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                educationOverlay = null;
                return true;
            }
        });

        // FLAG_NOT_FOCUSABLE keeps key input with the app window while the overlay still receives
        // touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        getActivity().getWindowManager().addView(educationOverlay, params);
        if(continueEducation) {
            View view = mChatView.findViewById(R.id.education_view_container);
            view.setVisibility(View.VISIBLE);
            educationPointerView = (ImageView) mChatView.findViewById(R.id.education_pointer);
            educationPointerView.setVisibility(View.VISIBLE);
            final Context context = getActivity();
            popUp = new PopupWindow(context);
            final View popView = LayoutInflater.from(context).inflate(R.layout.education_chat, null);

            // The text and the popup content are measured before showing, and the popup gets 50 px
            // extra on both height and width around the measured sizes.
            CustomFontTextView cft = (CustomFontTextView) popView.findViewById(R.id.education_text);
            cft.measure(cft.getWidth(), cft.getHeight());
            popUp.setContentView(popView);
            popView.measure(popView.getWidth(), popView.getHeight());
            popUp.setHeight(popView.getMeasuredHeight() + 50);
            //Fix text wrapping
            popUp.setWidth(cft.getMeasuredWidth() + 50);
            popUp.setBackgroundDrawable(null);



            educationPointerView.measure(educationPointerView.getWidth(), educationPointerView.getHeight());
            // Centred on the pointer image and shifted down by a third of its measured height.
            popUp.showAtLocation(educationPointerView, Gravity.CENTER, 0, educationPointerView.getMeasuredHeight()/3);

            educationPointerView.setPadding(DisplayUtils.dipToPixels(40f), 0, 0, 0);
            educationPointerView.setFocusable(true);
            educationPointerView.requestFocus();

            if(continueEducation){
                // After 1000 ms the pointer shows its pressed image and the swipe animation starts
                // 200 ms later, unless the overlay was touched first.
                educationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(continueEducation) {
                            educationPointerView.setImageResource(R.drawable.ic_pointerhand_pressed);
                            timesAnimated = 0;
                            educationHandler.postDelayed(new animateEducationOpenRunnable(), 200);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The first step (counter 0) sends ACTION_DOWN at x 15; each step then raises the counter and
     * sends ACTION_MOVE at 10 + 10 * counter, reposting every 25 ms. When the counter passes 20 (x
     * 220) the close sequence takes over after 500 ms.
     */
    public class animateEducationOpenRunnable implements Runnable {
        public void run() {
            //Down
            if(timesAnimated <= 0) {
                if (!continueEducation) return;
                long downTimeActionDown = SystemClock.uptimeMillis();
                long eventTimeActionDown = SystemClock.uptimeMillis() + 100;
                float xActionDown = 15.0f;
                float yActionDown = 800.0f;
                int metaStateActionDown = 0;
                MotionEvent motionEventActionDown = MotionEvent.obtain(
                        downTimeActionDown,
                        eventTimeActionDown,
                        MotionEvent.ACTION_DOWN,
                        xActionDown,
                        yActionDown,
                        metaStateActionDown
                );
                try {
                    getContainer().slidingPaneEvent(motionEventActionDown);
                }
                catch (Exception e) {
                e.printStackTrace();
                }
            }
            //Slide
            if(continueEducation) {
                timesAnimated++;
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                float x = 10.0f + 10.0f*timesAnimated;
                float y = 800.0f;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_MOVE,
                        x,
                        y,
                        metaState
                );

                try {
                    getContainer().slidingPaneEvent(motionEvent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if(timesAnimated > 20) {
                    // Clears any other education callbacks on the handler so only the close
                    // sequence continues.
                    educationHandler.removeCallbacksAndMessages(null);

                    educationHandler.postDelayed(new animateEducationCloseRunnable(), 500);
                }
                else{
                    educationHandler.postDelayed(new animateEducationOpenRunnable(), 25);
                }
            }
        }
    }

    /**
     * Mirrors the open sequence: each step lowers the counter and moves back by 10 px every 25 ms;
     * at 0 (x 10) the pointer returns to its normal image. No ACTION_UP is sent here; the
     * overlay's touch handler sends it.
     */
    public class animateEducationCloseRunnable implements Runnable {
        public void run() {
            if(continueEducation) {
                timesAnimated--;
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                float x = 10.0f + 10.0f*timesAnimated;
                float y = 800.0f;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_MOVE,
                        x,
                        y,
                        metaState
                );

                try {
                    getContainer().slidingPaneEvent(motionEvent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if(timesAnimated <= 0) {
                    educationHandler.removeCallbacksAndMessages(null);
                    educationPointerView.setImageResource(R.drawable.ic_pointerhand);
                    educationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!continueEducation) return;
                        }
                    }, 100);
                }
                else{
                    educationHandler.postDelayed(new animateEducationCloseRunnable(), 25);
                }
            }
        }
    }

    private boolean isGroupChatMode() {
        return mMessageChannel.isGroupChatChannel();
    }

    private long mLastSeenInChat = 0;
    private long mLastAcknowledgedMessageTime = 0;
    private String mLastSentMessageUuid = null;
    private String mLastAcknowledgedMessageUuid = null;
    /**
     * Shown as seen only when the newest sent message is the acknowledged one and either the
     * partner was last seen after the acknowledgement or mChatPartnerOnline is set. Example: sent
     * and acknowledged uuid both u1, last seen 2000, acknowledged at 1500 gives true; with last
     * seen 0 the time test is false.
     */
    private void updateLastMessageSeenIndicator() {
        boolean lastSentMessageAcknowledged = mLastSentMessageUuid != null ? mLastSentMessageUuid.equals(mLastAcknowledgedMessageUuid)
                : false;
        boolean userOnlineSinceLastAcknowledge = mLastSeenInChat > 0 && mLastAcknowledgedMessageTime > 0 ? mLastSeenInChat > mLastAcknowledgedMessageTime
                : false;

        mGroupStatusBar.setLastMessageSeen(lastSentMessageAcknowledged && (userOnlineSinceLastAcknowledge || mChatPartnerOnline));
    }

    /**
     * Keeps the field and the status bar in step; 0 is used for a hidden last-seen time.
     */
    private void updateLastSeenInChatTime(long time) {
        mLastSeenInChat = time;
        mGroupStatusBar.setLastSeenTime(mLastSeenInChat);
    }

    //send message
    private void onSendButtonClicked() {
        Analytics.trackEvent("text_message_sent");
        onSendButtonClicked(null);
    }

    private void onSendButtonClicked(Attachment attachment) {
        String userInput = mUserInput.getText().toString();
        // Empty text without an attachment does nothing.
        if (userInput.length() != 0 || attachment != null) {
            if (isEmojiPopupShowing()) {
                hideEmojiPopup();
            }

            // Typing state is reset before sending, so the timer falls back to IN_CHAT.
            mOnlinePresenceTextWatcher.reset();
            MessageDescriptor textMessage = MessageFactory.newTextMessage(userInput, mMessageChannel, attachment);

            // The transient id lets onMessageReceived recognise the echo of this message and not
            // add it to the feed twice.
            textMessage.setLocalTransientId(System.currentTimeMillis());

            textMessage.setRetryTimes(2);
            textMessage.setIsAffectingExponentialBackoffTime(true);
            boolean proceedWithSending = performPreSendValidationWithUserFeedback(textMessage);
            if (proceedWithSending) {
                mOnlinePresenceTextWatcher.disable();
                // Clearing happens with the presence watcher off so it does not send NOT_TYPING;
                // sendMessage is called without validation since it was validated just above.
                mUserInput.getEditableText().clear();
                mOnlinePresenceTextWatcher.enable();
                sendMessage(textMessage, true, false);
            }
        }
    }

    /**
     * Builds a fresh message from old text with a new transient id and the same retry settings as
     * a normal send.
     */
    public void reSendMessageFromText(String oldMessage) {
        if (oldMessage != null) {
            MessageDescriptor textMessage = MessageFactory.newTextMessage(oldMessage, mMessageChannel, null);
            textMessage.setLocalTransientId(System.currentTimeMillis());

            textMessage.setRetryTimes(2);
            textMessage.setIsAffectingExponentialBackoffTime(true);
            boolean proceedWithSending = performPreSendValidationWithUserFeedback(textMessage);
            if (proceedWithSending) {
                sendMessage(textMessage, true, true);
                Log.d(TAG, "The text is: " + oldMessage);
            }
        }
    }

    /**
     * Reuses the given descriptor with its ids, only resetting the retry settings before
     * validating and sending.
     */
    public void reSendMessage(MessageDescriptor newMessage) {
        if (newMessage != null) {
            newMessage.setRetryTimes(2);
            newMessage.setIsAffectingExponentialBackoffTime(true);
            boolean proceedWithSending = performPreSendValidationWithUserFeedback(newMessage);
            if (proceedWithSending) {
                sendMessage(newMessage, true, true);
            }
        }
    }

    /**
     * When the controller refuses, the user sees its problem title and description in an alert;
     * the same canSend value is returned so callers can stop.
     */
    public boolean performPreSendValidationWithUserFeedback(MessageDescriptor message) {
        IChatController.PreSendValidationResult result = mChatController.getPreSendValidationResult(message);

        if (!result.canSend()) {
            new AlertDialog.Builder(getActivity()).setTitle(result.getProblemTitleResId())
                    .setMessage(result.getProblemDescriptionResId())
                    .setPositiveButton(R.string.ok, null).show();
        }

        return result.canSend();
    }

    /**
     * Back before the keyboard: the emoji popup closes first, then the add menu; otherwise false
     * lets the keyboard handle the key.
     */
    @Override
    public boolean onKeyPreImeEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
                hideEmojiPopup();
                handled = true;
            }
            else if (mAddMenu != null && mAddMenu.isShowing()) {
                hideAddMenu();
                handled = true;
            }
        }
        return handled;
    }

    public void onMessageChannelSelected(MessageChannel messageChannel) {
        setMessageChannel(messageChannel);
    }

    protected void updateChatDetails() {
        Log.d(TAG, "updateChatDetails");
        if (mThread != null) {
            Log.d(TAG, "mThread != null");
            getContainer().onChatDetailsChanged();
        }
    }

    /**
     * The emoji replaces the current selection, or is inserted at the cursor when start equals
     * end, then spans are added so it draws as an image.
     */
    @Override
    public void onEmojiSelected(int emojiValue, String emojiStr) {
        int selectionStart = mUserInput.getSelectionStart();
        int selectionEnd = mUserInput.getSelectionEnd();
        mUserInput.getEditableText().replace(selectionStart, selectionEnd, emojiStr);
        EmojiParser.getInstance().addSpans(mUserInput.getEditableText());
        hideEmojiPopup();
    }

    /**
     * Presence is not added to the feed and not validated, and any exception is logged so the
     * timer thread and watchers keep running.
     */
    private void sendPresenceMessage(Status status){
        // Only send presence messages for a thread that has been persisted
        if(mThread != null && mThread.getId() != -1){
            try{
                if(mChatController.isFeatureSupported(1)){
                    sendMessage(MessageFactory.newPresenceMessage(status, null, mMessageChannel), false, false);
                }
            }
            catch (Exception e){
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * Order: optional validation, thread id, previews, feed row, then the controller. Exceptions
     * are logged, so a failure in the controller leaves the row already in the feed.
     */
    public void sendMessage(MessageDescriptor message, boolean addMessageToFeed, boolean validateMessage) {
        try {
            if (validateMessage) {
                boolean proceedWithSending = performPreSendValidationWithUserFeedback(message);
                if (!proceedWithSending) {
                    return;
                }
            }
            // If this is a new thread created in chat mode, thread will have a thread id of -1 that will be updated when persisting the message that
            // will create this new thread in database
            message.setThreadId(mThread.getId());
            message.createPreviews();
            if (addMessageToFeed) {
                addMessageToFeed(message);
            }
            mChatController.sendMessage(message);
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * The action bar is dismissed first because removing a row shifts positions; the message is
     * then dropped from the database, the adapter and the media controller.
     */
    public void deleteMessasge(MessageDescriptor message) {
        dismissCurrentViewShowingActionBar();
        DatabaseHelper.getInstance().deleteMessage(message);
        mChatAdapter.remove(message);
        mChatAdapter.notifyDataSetChanged();
        getMediaController().deleteMessage(message.getId());
    }
    /**
     * Reloads the whole list from the database instead of removing a single adapter row.
     */
    public void removeMessasgeFromChatView(MessageDescriptor message) {
        DatabaseHelper.getInstance().deleteMessage(message);
        mChatContent.resetPaginatedAdapter();
    }

    /**
     * The adapter row is found by the preview's lookup key; deleteEntireMessage is passed only to
     * the database, and the media controller drops the owning message id.
     */
    public void deletePreview(PreviewDescriptor preview, boolean deleteEntireMessage) {
        dismissCurrentViewShowingActionBar();
        DatabaseHelper.getInstance().deletePreview(preview, deleteEntireMessage);
        mChatAdapter.remove(mChatAdapter.getItem(preview.getLookupKey()));
        mChatAdapter.notifyDataSetChanged();
        getMediaController().deleteMessage(preview.getMessageId());
    }

    /**
     * A null channel or one equal to the current one is ignored, so the controller is rebuilt only
     * on a real change; the thread's current channel follows, and details refresh only when the
     * thread has a title.
     */
    public void setMessageChannel(MessageChannel channel) {
        Log.d(TAG, "setMessageChannel: " + channel);
        if (channel != null && !channel.equals(mMessageChannel)) {
            mMessageChannel = channel;
            mThread.setCurrentMessageChannel(channel);

            mChatController = getChatController(mMessageChannel.getType());
            if (mThread.hasChatTitle()) {
                updateChatDetails();
            }
        }
    }

    /**
     * The invi, invi server, SMS and Google Voice channel types have a controller. Any other type throws
     * IllegalStateException, and setMessageChannel does not catch it.
     */
    private AbsChatController getChatController(int channelType) {
        AbsChatController controller;
        switch (channelType) {
            case CHAT_TYPE_INVI: // Invi 1 to 1 chat
                controller = new InviChatController(this);
                break;

            case CHAT_TYPE_INVI_SERVER: // Invi server chat
                controller = new InviServerChatController(this);
                break;

            // SMS and GOOGLE_VOICE fall through to the same controller class.
            case MessageDescriptor.MessageChannelType.SMS: // SMS chat
            case MessageDescriptor.MessageChannelType.GOOGLE_VOICE: // Google Voice chat
                controller = new SmsChatController(this);
                break;

            default:
                throw new IllegalStateException("Unknown channel type");
        }
        return controller;
    }

    //Handle incoming messages
    protected void onMessageReceived(MessageDescriptor message) {
        Log.d(TAG, "onMessageReceived");
        MessageType messageType = message.getType();
        switch (messageType) {
            case TEXT:
            case PICTURE:
            case GroupMemberJoining:
            case GroupMemberLeaving:
            case GroupRemoval:
            case GroupMemberRemoval:
                setMessageChannel(message.getMessageChannel());
                Long transientId = message.getLocalTransientId();
                // message has a local transient ID and it already exist in the
                // collection. In that case do not add the message to the feed
                // as it was prematurely added when sending and thus is
                // redundant
                if (transientId != null && mChatAdapter.containsTransientId(message.getLocalTransientId())) {}
                else {
                    // Any new message clears the typing state: the partner in a one-to-one chat,
                    // the sender in a group.
                    if (!mThread.isGroup()) {
                        mGroupStatusBar.setUserActive(mThread.getCurrentMessageChannel().getAddress(), false);
                    }
                    if(mThread.isGroup()){
                        mGroupStatusBar.setUserActive(message.getSenderUsername(), false);
                    }

                    //if generated in background explicitly set messageID to previews
                    PreviewDescriptor[] previews = message.getPreviews();
                    // Each preview is pointed back at this message and its id before the row is
                    // added.
                    if (previews != null) {
                        for (int i = 0; i < previews.length; i++) {
                            previews[i].setMessage(message);
                            previews[i].setMessageId(message.getId());
                        }
                    }
                    addMessageToFeed(message);
                    if (AppModel.chatVibrationEnabled) {
                        InviApplication.getInstance().vibrate(100L);
                    }
                    // Only a resumed one-to-one chat sends read at once; messages that arrive
                    // while paused are marked by readMessagesRunnable on the next notifyOpened.
                    if(!paused && !mThread.isGroup())
                    {
                        MessageDescriptor msgToSend = MessageFactory.newMessageReadMessage(message);
                        getServiceActivity().getService().sendReadMessage(msgToSend);
                    }
                }
            break;

            case PRESENCE:
                onPresenceMessageReceived((PresenceMessageWrapper) message.getInternalMessage());
            break;

            default:
                Logger.w(TAG, "Unknown message type");
            break;
        }
    }
    private boolean mChatPartnerOnline = false;
    /**
     * In one-to-one chats IN_CHAT and NOT_TYPING show the partner active, NOT_IN_CHAT inactive and
     * TYPING typing. The last-seen time is used only when the presence has no visible field or it
     * is true. Every stored DELIVERED message in a one-to-one chat is then marked READ in the
     * database, its UI state and a status broadcast.
     */
    protected void onPresenceMessageReceived(PresenceMessageWrapper presenceWrapper) {
        PresenceMessage presence = presenceWrapper.getWrappedMessage();
        boolean lastSeenVisible = !presence.hasVisible() || presence.getVisible();
        String userId = mThread.getCurrentMessageChannel().getAddress();
        Status status = presence.getStatus();
        if (!mThread.isGroup()) {
            if (status.compareTo(Status.IN_CHAT) == 0 || status.compareTo(Status.NOT_TYPING) == 0) {
                // Online
                mGroupStatusBar.setUserActive(userId, false);
            }
            else if (status.compareTo(Status.NOT_IN_CHAT) == 0) {
                // Offline
                mGroupStatusBar.setUserNotActive(userId);
            }
            else if (status.compareTo(Status.TYPING) == 0) {
                mGroupStatusBar.setUserActive(userId, true);
            }
        }
        // Answers an IN_CHAT once when the status bar asks for it and this chat is active and
        // resumed, then clears the request so the two sides do not keep answering each other.
        if(!mThread.isGroup() && status.compareTo(Status.IN_CHAT) == 0 && mGroupStatusBar.getShouldSendActiveBack() && mActive && !paused) {
            sendPresenceMessage(Status.IN_CHAT);
            mGroupStatusBar.setShouldSendActiveBack(false);
        }
        List<MessageDescriptor> messages = DatabaseHelper.getInstance().loadAllMessages(mThread.getId(), MessageDeliveryStatus.DELIVERED, 0, 0);
        if(messages != null)
        {
            for(MessageDescriptor msg : messages){
                MessageDeliveryStatus deliveryStatus = msg.getDeliveryStatus();
                if (deliveryStatus == MessageDeliveryStatus.DELIVERED && !mThread.isGroup()) {
                    msg.setDeliveryStatus(MessageDeliveryStatus.READ);
                    DatabaseHelper.getInstance().updateDeliveryStatus(msg);
                    msg.getUIState().setDeliveryStatus(MessageDeliveryStatus.READ);
                    UIEvents.dispatchMessageStatusChangedBroadcast(msg.getMessageUuid(), MessageDeliveryStatus.READ);
                }
            }
            // The adapter is refreshed only when some DELIVERED messages were loaded.
            if(messages.size() > 0)
                mChatAdapter.notifyDataSetChanged();
        }
        if (presence.hasTimeStamp()) {
            // A hidden last-seen time becomes 0, so the seen indicator then rests on
            // mChatPartnerOnline alone.
            updateLastSeenInChatTime(lastSeenVisible ? presence.getTimeStamp() : 0);
            updateLastMessageSeenIndicator();
        }

    }

    // PRAGMA MARK: Media view

    private void onAddButtonClicked() {
        // While the emoji popup is open, the first tap only closes it.
        if (isEmojiPopupShowing()) {
            hideEmojiPopup();
        }
        else {
            toggleAddMenu();
        }
    }

    /**
     * The same button opens the media menu or closes whatever media view is showing.
     */
    private void toggleAddMenu() {
        if (!getMediaController().isShowing()) {
            getMediaController().openMediaMenu();
        }
        else {
            getMediaController().closeMediaViewer();
        }
    }

    private void toggleEmojiPopup() {
        if (!isEmojiPopupShowing()) {
            showEmojiPopup();
        }
        else {
            hideEmojiPopup();
        }
    }

    private boolean isAddMenuShowing() {
        if (mMediaController != null) {
            IMediaView view = mMediaController.getCurrentItem();
            // Counts only the menu view type; other media views shown by the controller do not
            // count as the add menu.
            return view != null && mMediaController.isShowing() && view.getType() == MediaViewFactory.MediaViewType.TYPE_MENU;
        }

        return false;
    }

    public void onChatDetailsClicked() {
        getActivity().onBackPressed();
    }

    /**
     * Created lazily and reused; the add menu is closed first so the two never show together, and
     * the popup anchors to the input bar.
     */
    private void showEmojiPopup() {
        if (mEmojiPopup == null) {
            mEmojiPopup = new EmojiPopup(getActivity());
            mEmojiPopup.setListener(this);
        }
        if (!mEmojiPopup.isShowing()) {
            if (isAddMenuShowing()) {
                hideAddMenu();
            }

            mEmojiPopup.show(mInputBar);
        }
        updateAddButtonState();
    }

    private boolean isEmojiPopupShowing() {
        return mEmojiPopup != null && mEmojiPopup.isShowing();
    }

    private void hideEmojiPopup() {
        if (mEmojiPopup != null) {
            mEmojiPopup.dismiss();
        }
        updateAddButtonState();
    }

    private void hideAddMenu() {
        // Nothing is updated when mAddMenu is null, which onInviAccountUpdated sets.
        if (mAddMenu != null) {
            mAddMenu.dismiss();
            updateAddButtonState();
        }
    }

    private void updateAddButtonState() {
        // The close icon is shown while any of the three panels is open, otherwise the add icon.
        boolean isMinus = isAddMenuShowing() || isEmojiPopupShowing() || isCatalogShowing();
        mAddButton.setImageResource(isMinus ? R.drawable.button_black_chat_add_close
                : R.drawable.button_black_chat_add);
    }

    /**
     * Search mode closes the media view and swaps the message input, send button and status bar
     * for the search box; the keyboard request is posted so it runs after the visibility and focus
     * changes are applied.
     */
    private void setSearchMode(boolean isSearchMode) {
        if (isSearchMode) {
            if (mMediaController.isShowing()) {
                mMediaController.closeMediaViewer();
            }
            mSearchInput.getEditableText().clear();
            mSearchInput.setVisibility(View.VISIBLE);
            mUserInput.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
            mGroupStatusBar.setVisibility(View.GONE);
            mSearchInput.requestFocus();
            mSearchInput.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mSearchInput, 0);
                }
            });
        }
        else {
            mSearchInput.setVisibility(View.GONE);
            mUserInput.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.VISIBLE);
            mGroupStatusBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Consumes back in order: education overlay, media view, emoji popup, add menu, open row
     * action bar. false tells the caller nothing was consumed; the education branch also returns
     * false.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        try {
            if (continueEducation && educationOverlay != null) {
                educationOverlay.performClick();
            }
            else {
                if (mMediaController.isShowing()) {
                    mMediaController.closeMediaViewer();
                    handled = true;
                }
                else if (isEmojiPopupShowing()) {
                    hideEmojiPopup();
                    handled = true;
                }
                else if (isAddMenuShowing()) {
                    hideAddMenu();
                    handled = true;
                }
                else if (isCurrentViewShowingActionBarVisible()) {
                    dismissCurrentViewShowingActionBar();
                    handled = true;
                }
            }
        }
        catch (Exception e) {
            Logger.e(TAG, e);
        }
        return handled;
    }

    /**
     * On successful login the requested action is replayed through messageActionHandler; the login
     * result reaches authorizeCallback via the REQUESTCODE_FACEBOOK_LOGIN case of
     * onActivityResult.
     */
    public void authorizeFacebook(final IMessageActionHandler messageActionHandler, final int action) {
        FacebookInterface.getInstance().authorize(getActivity(), REQUESTCODE_FACEBOOK_LOGIN,
                new FacebookInterface.IFacebookLoginObserver() {
                    @Override
                    public void onFacebookLoginError() {
                        ToastUtils.show(getActivity(), "Login failed", Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFacebookLoginComplete() {
                        ToastUtils.show(getActivity(), "Login successful!", Toast.LENGTH_LONG);
                        messageActionHandler.onMessageActionClicked(action);
                    }

                    @Override
                    public void onFacebookLoginCancel() {
                        ToastUtils.show(getActivity(), "Login cancelled", Toast.LENGTH_LONG);
                    }
                });
    }

    private boolean isCatalogShowing() {
        return mIsCatalogShowing;
    }

    private boolean canSendPictureMessages() {
        // Only CHAT_TYPE_INVI channels need an active account; every other channel type passes.
        return mMessageChannel.getType() != CHAT_TYPE_INVI || InviAccountManager.getInstance().isAccountActive();
    }

    /**
     * The menu and channel are cleared so the posted initMessageChannel sees a change and builds a
     * new controller even for an equal channel; it runs on the UI thread whatever thread this
     * callback comes on, and mMessageChannel is null until then.
     */
    @Override
    public void onInviAccountUpdated(String username, String authToken) {
        mAddMenu = null;
        mMessageChannel = null;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initMessageChannel();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case REQUESTCODE_SELECT_PICTURE:
                try {
                    // The gallery result's data string becomes the picture source; any failure
                    // shows a toast and is logged.
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.d(TAG, "intent: " + result.getDataString());
                        MessageDescriptor pictureMessage = MessageFactory.newPictureMessage(
                                result.getDataString(), null, mMessageChannel);
                        pictureMessage.setLocalTransientId(System.currentTimeMillis());
                        pictureMessage.setRetryTimes(2);
                        pictureMessage.setIsAffectingExponentialBackoffTime(true);
                        sendMessage(pictureMessage, true, true);
                    }
                }
                catch (Exception e) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT);
                    Logger.e(TAG, e);
                }
            break;

            case REQUESTCODE_PICK_IMAGE_CAMERA:
                try {
                    // The camera writes to mCameraPhotoUri, which is cleared after the message is
                    // sent.
                    if (resultCode == Activity.RESULT_OK) {
                        MessageDescriptor pictureMessage = MessageFactory.newPictureMessage(mCameraPhotoUri, null,
                                mMessageChannel);
                        pictureMessage.setLocalTransientId(System.currentTimeMillis());
                        pictureMessage.setRetryTimes(2);
                        pictureMessage.setIsAffectingExponentialBackoffTime(true);
                        sendMessage(pictureMessage, true, true);
                        mCameraPhotoUri = null;
                    }
                }
                catch (Exception e) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT);
                    Logger.e(TAG, e);
                }
            break;

            case REQUESTCODE_FACEBOOK_LOGIN:
                try {
                    FacebookInterface.getInstance().authorizeCallback(requestCode, resultCode, result);
                }
                catch (Exception e) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT);
                    Logger.e(TAG, e);
                }
            break;

            case REQUESTCODE_SAVE_CONTACT:
                try {
                    // The cached contact name for the number is dropped first so the lookup reads
                    // the newly saved contact; the capitalised name becomes both titles.
                    if (resultCode == Activity.RESULT_OK) {
                        String phoneNumber = getPhoneNumber();
                        PhoneContactsCache.clearCacheEntryForPhoneNumber(phoneNumber);
                        String displayName = PhoneContactsCache.getDisplayNameForPhoneNumber(phoneNumber);
                        String title = StringUtils.capitalize(displayName);
                        mThread.setChatTitle(title);
                        mThread.setInboxTitle(title);
                    }
                }
                catch (Exception e) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT);
                    Logger.e(TAG, e);
                }
            break;
            
            case REQUESTCODE_PICK_AUDIO:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri audioUri = result.getData();
                        // A size of -1 means it could not be read; the returns leave
                        // onActivityResult, which has nothing after the switch.
                        long size = UriHelper.getFileBackingUriSize(audioUri);

                        // the size of the picked file could not be determined
                        if (size == -1) {
                            ToastUtils.show(getActivity(), getString(R.string.invalid_audio_file),
                                    Toast.LENGTH_LONG);
                            return;
                        }

                        // Files larger than Const.Media.MAX_ATTACHMENT_SIZE are refused with a
                        // toast; smaller ones go out as an empty text message carrying the file as
                        // attachment.
                        if (size > Const.Media.MAX_ATTACHMENT_SIZE) {
                            String maxAllowedMB = String.valueOf(Const.Media.MAX_ATTACHMENT_SIZE
                                    / (1024 * 1024));
                            ToastUtils.show(getActivity(), getString(R.string.attachment_max_size),
                                    Toast.LENGTH_LONG);
                            return;
                        }
                        MessageDescriptor textMessage = MessageFactory.newTextMessage("",
                                mMessageChannel,
                                MessageFactory.createAttachment(result.getData()));
                        textMessage.setLocalTransientId(System.currentTimeMillis());
                        textMessage.setRetryTimes(2);
                        textMessage.setIsAffectingExponentialBackoffTime(true);
                        sendMessage(textMessage, true, true);
                    }
                }
                catch (Exception e) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT);
                    Logger.e(TAG, e);
                }
            break;
        }
    }

    private String getPhoneNumber() {
        // Uses the thread's default channel, not the current one.
        return mThread.getDefaultMessageChannel().getPhoneNumber();
    }

    /**
     * Receivers are unregistered while the activity is still reachable; every message in the
     * adapter is invalidated, and a stored one-to-one thread with no messages is deleted in the
     * background, with a refresh broadcast when that happened.
     */
    @Override
    public void onDestroy() {
        paused = false;
        UIEvents.unregisterReceiver(getActivity(), mUIEventReceiver);
        getActivity().unregisterReceiver(threadUpdatedReceiver);
        getActivity().unregisterReceiver(photoChangedReceiver);

        Log.d(TAG, "onDestroy");
        super.onDestroy();
        hideAddMenu();
        AppModel.currentChatThread = null;

        int numItems = mChatAdapter.getCount();
        for (int i = 0; i < numItems; ++i) {
            AbsChatItemModel item = mChatAdapter.getItem(i);
            MessageDescriptor messageInPage = item.getMessage();
            messageInPage.invalidate(); //free message resources as this message is now out of the context of the chat view
        }

        // Delete, in a background thread, temporary threads never persisted. It
        // happens when you start a new chat but do not send a message. Threads
        // are not persisted until the first message is actually persisted
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (mThread != null && mThread.getId() != -1 && !mThread.isGroup()) {
                    boolean threadDeleted = DatabaseHelper.getInstance().deleteThreadIfEmpty(mThread.getId());
                    if (threadDeleted) { // make the CIL refresh itself since we
                                         // deleted threads
                        UIEvents.dispatchRefresh();
                    }
                }
            }
        });
    }

    public MediaController getMediaController() {
        return mMediaController;
    }

    /**
     * The list height follows the media controller: set when media starts, 0 when it ends, and
     * shifted by deltaY on resize.
     */
    @Override
    public void onMediaStart(int height) {
        if(mChatContent != null)
            mChatContent.setHeight(height);
    }

    @Override
    public void onMediaEnd() {
        if(mChatContent != null)
            mChatContent.setHeight(0);
    }

    @Override
    public void onResizeMediaController(int deltaY) {
        if (mChatContent != null) {
            mChatContent.onResize(deltaY);
        }
    }
    /**
     * Full-screen media hides the keyboard; leaving full screen does not bring it back.
     */
    @Override
    public void onMediaFullScreenModeChanged(boolean fullScreen) {
        if (fullScreen) {
            hideKeyboard();
        }
    }

    public void hideKeyboard() {
        // Without an activity there is no input method service to ask, so nothing happens.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUserInput.getWindowToken(), 0);
        }
    }

    public void hideFragment(boolean hide) {
        mVisibileFragment = !hide;
    }
    public void openAnimate(int pos){
        mChatContent.openAnimate(pos);
    }

    public ChatAdapter getChatAdapter(){
        return mChatAdapter;
    }

    /**
     * Set true in onPause whenever a stored thread's draft is saved.
     */
    public boolean shouldRefreshOnPause = true;
    private boolean mEmojiDoubleTapEnabled;

    /**
     * Handles app UI events by action; notifyStateChanged gathers whether the adapter changed, and
     * the finally block refreshes it once, even after an exception. abortBroadcast stops later
     * receivers of the ordered broadcast and is called only while the chat is resumed.
     */
    private class UIEventBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "UIEventBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean notifyStateChanged = false;

            try {
                if ("com.gallerex.android.REFRESH".equals(action))
                {
                    notifyStateChanged = true;
                }
                else if ("com.gallerex.android.MESSAGE_RECEIVED".equals(action)) {
                    // Only messages whose thread uuid matches the current channel's thread are
                    // applied; others are left for later receivers.
                    MessageDescriptor message = intent.getParcelableExtra("message");
                    Log.d("OnReceive", "ChatFragment");
                    if (message.getMessageChannel().getThreadUuid()
                            .equals(mThread.getCurrentMessageChannel().getThreadUuid())) {
                        onMessageReceived(message);
                        // When display the chat fragment, it will set the
                        // current unread count to 0
                        DatabaseHelper.getInstance().resetThreadUnreadCount(mThread);
                        // While paused the broadcast goes on to later receivers; while resumed
                        // this chat consumes it.
                        if (!paused)
                            abortBroadcast();
                    }
                }
                else if ("com.gallerex.android.MESSAGE_SAVED".equals(action)) {
                    // A new chat has id -1 until its first message is persisted. The first
                    // MESSAGE_SAVED for this thread gives this fragment the real thread id, and
                    // every id check of -1 elsewhere depends on it.
                    if (mThread.getId() == -1) {
                        MessageDescriptor message = intent.getParcelableExtra("message");
                        if (message.getMessageChannel().getThreadUuid()
                                .equals(mThread.getCurrentMessageChannel().getThreadUuid())) {
                            mThread.setId(message.getThreadId()); // update thread id
                                                                  // as it was
                                                                  // previously set
                                                                  // as unsaved (-1)
                        }
                    }
                    // The adapter is refreshed after every MESSAGE_SAVED, including ones for other
                    // threads.
                    notifyStateChanged = true;
                }
                else if ("com.gallerex.android.ACTION_MESSAGE_DELIVERY_STATUS_CHANGED".equals(action)) {
                    Log.d("OnReceive", "ACTION_MESSAGE_DELIVERY_STATUS_CHANGED " + "ChatFragment");
                    String messageUuid = intent.getStringExtra("lookupKey");
                    String statusStr = intent.getStringExtra("deliveryStatus");
                    // valueOf throws IllegalArgumentException for an unknown name; the outer catch
                    // logs it and the finally block still runs.
                    MessageDeliveryStatus status = MessageDeliveryStatus.valueOf(statusStr);
                    try {
                        // The fast lookup by uuid is tried first; -1 falls back to a scan of every
                        // row comparing message uuids.
                        int itemIndex = mChatAdapter.getItemIndex(messageUuid);
                        if (itemIndex == -1) { // message not found by index, then
                                               // search the items by UUID
                            int numItems = mChatAdapter.getCount();
                            for (int i = 0; i < numItems; ++i) {
                                AbsChatItemModel item = (AbsChatItemModel)mChatAdapter.getItem(i);
                                MessageDescriptor messageInPage = item.getMessage();
                                if (messageInPage.getMessageUuid().compareTo(messageUuid) == 0) {
                                    MessageDescriptor message = messageInPage;

                                    // Update last acknowledged message
                                    if (status == MessageDeliveryStatus.SENT) {
                                        if (message.getCreationTime() > mLastSentMessageTime) {
                                            mLastSentMessageTime = message.getCreationTime();
                                            mLastSentMessageUuid = message.getMessageUuid();
                                            updateLastMessageSeenIndicator();
                                        }
                                    }
                                    else if (status == MessageDeliveryStatus.DELIVERED
                                    || status == MessageDeliveryStatus.READ) {
                                        if (mLastSentMessageUuid != null && !mLastSentMessageUuid.equals(mLastAcknowledgedMessageUuid)) {
                                            mLastAcknowledgedMessageUuid = message.getMessageUuid();
                                            mLastAcknowledgedMessageTime = message.getOriginCreationTime();
                                            updateLastMessageSeenIndicator();
                                            Logger.i(TAG, "Marking message " + mLastAcknowledgedMessageUuid + " as delivered. (lastSentMsgAck=" + mLastAcknowledgedMessageUuid.equals(mLastSentMessageUuid) + ")");
                                        }
                                    }

                                    // Matches the row's own uuid or its last linked uuid; break
                                    // stops the scan at the first updated row.
                                    if (messageUuid.equals(message.getMessageUuid())
                                            || messageUuid.equals(message.getLastLinkedMessageUuid())) {
                                        Logger.d(TAG,
                                                "Message delivery status changed uuid=" + messageUuid
                                                + ", text=" + message.getText() + ", status="
                                                + status.name());
                                        message.setDeliveryStatus(status);
                                        message.getUIState().setDeliveryStatus(status);
                                        notifyStateChanged = true;

                                        if (!paused)
                                            abortBroadcast();
                                        break;
                                    }
                                }
                            }

                        }
                        else {
                            // The direct path casts the row to MessageDescriptor and then applies
                            // the same acknowledgement and status steps as the scan.
                            MessageDescriptor message = ((MessageDescriptor) mChatAdapter.getItem(itemIndex));

                            // Update last acknowledged message
                            if (status == MessageDeliveryStatus.SENT) {
                                if (message.getCreationTime() > mLastSentMessageTime) {
                                    mLastSentMessageTime = message.getCreationTime();
                                    mLastSentMessageUuid = message.getMessageUuid();
                                    updateLastMessageSeenIndicator();
                                }
                            }
                            else if (status == MessageDeliveryStatus.DELIVERED
                            || status == MessageDeliveryStatus.READ) {
                                if (mLastSentMessageUuid != null && !mLastSentMessageUuid.equals(mLastAcknowledgedMessageUuid)) {
                                    mLastAcknowledgedMessageUuid = message.getMessageUuid();
                                    mLastAcknowledgedMessageTime = message.getOriginCreationTime();
                                    updateLastMessageSeenIndicator();
                                    Logger.i(TAG, "Marking message " + mLastAcknowledgedMessageUuid + " as delivered. (lastSentMsgAck=" + mLastAcknowledgedMessageUuid.equals(mLastSentMessageUuid) + ")");
                                }
                            }

                            if (messageUuid.equals(message.getMessageUuid())
                            || messageUuid.equals(message.getLastLinkedMessageUuid())) {
                                Logger.d(TAG,
                                        "Message delivery status changed uuid=" + messageUuid
                                        + ", text=" + message.getText() + ", status="
                                        + status.name());
                                message.setDeliveryStatus(status);
                                message.getUIState().setDeliveryStatus(status);
                                notifyStateChanged = true;
                                if (!paused)
                                    abortBroadcast();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if ("com.gallerex.android.PROGRESS_UPDATE".equals(action)) {
                    try {
                        // Progress is applied to the row keyed by the message uuid; when no row
                        // matches, the early return skips the refresh and the finally block finds
                        // nothing to do.
                        ProgressUpdateDescriptor progress = intent.getParcelableExtra("progress");
                            String lookupKey = progress.getMessageUuid();
                            MessageDescriptor message = (MessageDescriptor) mChatAdapter.getItem(lookupKey);
                            if (message != null) {
                                message.getUIState().uploadDownloadProgress = progress.getProgress();
                                notifyStateChanged = true;
                            }
                    }
                    catch (Exception e) {
                        Logger.e(TAG, e);
                    }

                    if (!notifyStateChanged) {//no state changed
                        return;
                    }
                }
                else if ("com.gallerex.android.MESSAGE_CHANGE".equals(action)) {
                    String lookupKey = intent.getStringExtra("lookupKey");
                    // state is -1 when the extra is missing; a missing row makes the setState call
                    // throw, which the outer catch logs.
                    int state = intent.getIntExtra("state", -1);
                    AttachmentDescriptor attachment = (AttachmentDescriptor) mChatAdapter.getItem(lookupKey);
                    attachment.setState(state);
                    notifyStateChanged = true;
                }
                else if ("com.gallerex.android.PREVIEW_GENERATED".equals(action)) {
                    // Previews arrive as a Serializable extra; null ones are ignored.
                    PreviewDescriptor preview = (PreviewDescriptor) intent.getSerializableExtra("preview");
                    if (preview != null) {
                        mChatAdapter.updatePreview(preview);
                        notifyStateChanged = true;
                    }
                }
            }
            catch (Exception e) {
                Logger.e(TAG, e);
            }
            finally {
                if (notifyStateChanged) {
                    mChatAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public Loader<ThreadDescriptor> onCreateLoader(int id, Bundle args) {
        // The bundle is the one onCreate passed to initLoader, the fragment's arguments, so
        // EXTRA_THREAD there is overwritten with the current mThread before the ThreadLoader reads
        // it.
        args.putParcelable(EXTRA_THREAD, mThread);
        return new ThreadLoader(InviApplication.getInstance(), args);
    }

    @Override
    public void onLoadFinished(Loader<ThreadDescriptor> loader, ThreadDescriptor data) {
        Log.d(TAG, "onLoadFinished");
        Bundle args = getArguments();
        UserDescriptor chatBody = args.getParcelable(EXTRA_USER);
        // The loaded thread replaces mThread and the global current thread; when a user started
        // the chat, its name fills the titles, falling back to the phone number when the name is
        // blank, without replacing titles the thread already has.
        mThread = data;
        AppModel.currentChatThread=data;

        UserDescriptor user = args.getParcelable(EXTRA_USER);
        if (user != null) {
            setTempThreadData(mThread, user);
        }

        if (chatBody != null) {
            String title = chatBody.getDisplayName();
            // commons-lang3 isBlank treats null, empty and whitespace alike, so a name of "  "
            // falls back to the phone number.
            if (org.apache.commons.lang3.StringUtils.isBlank(title)) {
                title = chatBody.phone;
            }
            if (!mThread.hasChatTitle()) {
                mThread.setChatTitle(title);

            }
            if (!mThread.hasInboxTitle()) {
                mThread.setInboxTitle(title);
            }
            if (mThread.getDisplayName() == null) {
                mThread.setDisplayName(chatBody.displayName);
            }

        }

        if (data != null) {
            // The chat may already be active when the thread arrives; an IN_CHAT is sent then, and
            // sendPresenceMessage itself skips threads with id -1.
            if (mActive) {
                sendPresenceMessage(Status.IN_CHAT);
            }
        }

        updateChatDetails();
    }

    @Override
    public void onLoaderReset(Loader<ThreadDescriptor> loader) {

    }

    /**
     * Debounces catalog searches while the catalog is shown: each change drops the queued search
     * and reposts it for 1000 ms, so a search fires one second after the last keystroke.
     */
    private class SearchInputTextWatcher extends SimpleTextWatcher {

        private static final int MSG_SEARCH_CATALOG = 2;

        private Handler mHandler;

        @Override
        public void afterTextChanged(Editable s) {
            if (mIsCatalogShowing) {
                mHandler.removeMessages(MSG_SEARCH_CATALOG);
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH_CATALOG, 1000);
            }
        }
    }
    /**
     * Tracks typing for presence. The first character sends TYPING and starts a 30 second timeout
     * that clears mIsTyping without sending anything; clearing the text sends NOT_TYPING at once.
     * disable and enable bracket programmatic edits so they are not taken as typing.
     */
    private class OnlinePresenceTextWatcher extends SimpleTextWatcher implements Handler.Callback {

        private static final int MSG_USER_STOPPED_TYPING = 1;

        private boolean mDisabled = false;
        private Handler mHandler;

        public OnlinePresenceTextWatcher() {
            mHandler = new Handler(this);
        }

        public void reset() {
            mHandler.removeMessages(MSG_USER_STOPPED_TYPING);
            mIsTyping = false;
        }

        public void disable() {
            mDisabled = true;
        }

        public void enable() {
            mDisabled = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mDisabled) {
                // An emptied box sends NOT_TYPING on every such change, even when no TYPING was
                // sent before.
                if (mUserInput.getText().length() == 0) {
                    sendPresenceMessage(Status.NOT_TYPING);

                    mHandler.removeMessages(MSG_USER_STOPPED_TYPING);
                    mIsTyping = false;
                }
                else if (!mIsTyping) {
                    mIsTyping = true;
                    sendPresenceMessage(Status.TYPING);
                    mHandler.removeMessages(MSG_USER_STOPPED_TYPING);
                    // The timeout starts only on the first character, so later keys do not extend
                    // it: typing steadily for 40 s sends TYPING at 0 s, clears the flag at 30 s,
                    // and the next key sends TYPING again with a new timeout.
                    mHandler.sendEmptyMessageDelayed(MSG_USER_STOPPED_TYPING, 30*1000);
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Every message is reported handled; only MSG_USER_STOPPED_TYPING changes state.
            switch (msg.what) {
                case MSG_USER_STOPPED_TYPING:
                    mIsTyping = false;
                break;
            }

            return true;
        }
    }

    /**
     * Drops every EmojiSpan in the whole text after each edit and reparses smileys and emoji, so
     * spans always match the current text at the cost of a full pass per change.
     */
    private class EmoticonTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Find previous spans and delete them as they should not need to be
            // replaced
            EmojiSpan[] spans = s.getSpans(0, s.length(), EmojiSpan.class);
            for (EmojiSpan span : spans) {
                s.removeSpan(span);
            }

            SmileyParser.getInstance().addSpans(s);
            EmojiParser.getInstance().addSpans(s);
        }
    }

    /* [START Create loading view to block touch events during network transaction] */
    private static abstract class AsyncTaskLoaderWithWaitDialog<T> extends AsyncTaskLoader<T> {

        /**
         * Loader base that shows an indeterminate progress dialog from construction until a result
         * is delivered or loading is cancelled, when a message is given under
         * EXTRA_DIALOG_MESSAGE.
         */
        public static final String EXTRA_DIALOG_MESSAGE = "message";

        private String mDialogMessage = null;
        private ProgressDialog mDialog = null;

        /**
         * args must not be null, since getString is called on it; the dialog is shown right away,
         * so the context must be able to show dialogs.
         */
        public AsyncTaskLoaderWithWaitDialog(Context context, Bundle args) {
            super(context);

            mDialogMessage = args.getString(EXTRA_DIALOG_MESSAGE);
            if (mDialogMessage != null) {
                mDialog = new ProgressDialog(context);
                mDialog.setIndeterminate(true);
                mDialog.setMessage(mDialogMessage);
                mDialog.show();
            }
        }

        @Override
        protected void onStartLoading() {
            // TAG here is ChatFragment.TAG, since this nested class declares none of its own.
            Log.d(TAG, "onStartLoading");
            super.onStartLoading();
        }

        @Override
        public void onCanceled(T data) {
            Log.d(TAG, "onCanceled");
            super.onCanceled(data);
            dismissDialog();
        }

        @Override
        public void deliverResult(T data) {
            // The dialog is dismissed after the result is handed on, so it covers the whole load.
            super.deliverResult(data);
            dismissDialog();
        }

        /**
         * Clearing mDialog makes a second call a no-op; dismiss errors are logged, not thrown.
         */
        private void dismissDialog() {
            try {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
            catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    /* [END Create loading view to block touch events during network transaction] */

    private void scrollToBottom() {
        final ListView list = mChatContent.getList();
        // getCount includes header and footer views; the selection is posted so it runs after the
        // list has laid out the new rows, and an empty list is left alone.
        final int count = list.getCount();
        if (count > 0) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(count);
                }

            });
        }
    }

    /**
     * Keeps the base swipe handling and also tells the activity whether the swiped row closed.
     */
    private class ChatContentListSwipeListViewListener extends BaseSwipeContactsListViewListener {
        @Override
        public void onSwipedChatContent(boolean closed) {
            super.onSwipedChatContent(closed);
            notifySlidingPaneItemMoved(closed);
        }
    }
}
