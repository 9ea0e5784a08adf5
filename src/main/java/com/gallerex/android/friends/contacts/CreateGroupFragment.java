/*
 * Lets the user pick contacts, name a group and choose a cover photo, then passes the selection to
 * a ReplaceFragmentListener to start a group chat. onCreate reads the cover height argument,
 * restores a saved cover URI and starts a contacts loader whose results fill a
 * GroupSettingsAdapter. onViewCreated binds the views and attaches listeners. Taps on list rows
 * change the adapter's selection, which drives the members count, the footer text and an animated
 * create-group button. Focusing the search field collapses the top area and filters the adapter.
 * registerFragmentListener must be called before the create button is pressed, because
 * createNewGroup calls the listener directly.
 */
package com.gallerex.android.friends.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.activities.SetGroupCoverPhotoActivity;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.settings.fragments.ReplaceFragmentListener;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.gallerex.android.utils.simplifiers.SimpleTextWatcher;
import com.gallerex.android.view.SwipeableFrameLayout;
import com.gallerex.android.view.widgets.ClearableEditText;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as loader callbacks for its own contacts loader and as the click handler for the
 * create-group button.
 */
public class CreateGroupFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ContactListFragment.InviContactsAndRecentThreads>, View.OnClickListener {

    public static final String TAG = CreateGroupFragment.class.getName();
    /**
     * Identifies the contacts loader in this fragment's LoaderManager; initLoader reconnects to an
     * existing loader with this id instead of starting a new one.
     */
    public static final int LOADER_ID = 100;
    /**
     * Request code that onActivityResult checks to recognise the reply from the cover-photo
     * picker.
     */
    protected static final int RC_GROUP_COVER_PHOTO = 1;
    public static final String EXTRA_COVER_IMAGE_HEIGHT = "EXTRA_COVER_IMAGE_HEIGHT";
    private static final String STATE_LOCAL_PHOTO_URI = "STATE_LOCAL_PHOTO_URI";
    /**
     * Value stored as a view tag when an expand or collapse animation finishes. toggleChatButton
     * compares it with listWrapper's tag, and toggleSearchMode compares it with topWrapper's tag,
     * to learn the current state.
     */
    protected static String TAG_OPEN = "TAG_OPEN";

    protected ReplaceFragmentListener mListener;
    protected ViewGroup rootView;
    protected ViewGroup topWrapper;
    protected ViewGroup coverPhotoWrapper;
    protected ViewGroup listWrapper;
    protected View listOverlay;
    protected ViewGroup createGroupButton;
    protected ImageView ivCover;
    protected ClearableEditText etName;
    protected ClearableEditText etSearch;
    protected StickyListHeadersListView listView;
    protected GroupSettingsAdapter adapter;
    protected TextView tvChatFooter;
    protected TextView tvMembers;
    protected TextView tvAddMembers;
    protected View spacerView;

    /**
     * Footer height animator, kept so that a later toggle can cancel it while it runs.
     */
    protected ValueAnimator animator;
    /**
     * Animator that collapses the top area for search mode, kept so that a reversal can cancel it.
     */
    protected ValueAnimator searchAnimator;

    /**
     * Cover photo the user chose or the default that was assigned; it is saved across recreation
     * and passed to createNewGroup.
     */
    protected Uri localPhotoUri;
    protected int coverImageHeight;

    /**
     * Stores the cover height in the arguments, where onCreate reads it back; getBaseBundle builds
     * that bundle so subclasses can add their own extras to it.
     */
    public static CreateGroupFragment newInstance(int coverImageHeight) {
        Bundle b = getBaseBundle(coverImageHeight);
        CreateGroupFragment fragment = new CreateGroupFragment();
        fragment.setArguments(b);
        return fragment;
    }

    protected static Bundle getBaseBundle(int coverImageHeight) {
        Bundle b = new Bundle();
        b.putInt(EXTRA_COVER_IMAGE_HEIGHT, coverImageHeight);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment must be created with a bundle
        // such as the one from getBaseBundle.
        coverImageHeight = getArguments().getInt(EXTRA_COVER_IMAGE_HEIGHT);
        if (savedInstanceState != null) {
            // Restores the chosen cover, so onViewCreated shows that cover instead of picking a
            // new default.
            localPhotoUri = savedInstanceState.getParcelable(STATE_LOCAL_PHOTO_URI);
        }
        // The adapter is created before any view exists, so loader results and view listeners
        // share this one instance even when the view is rebuilt.
        adapter = new GroupSettingsAdapter(getActivity());
        // Resizes the window content when the keyboard opens, so the list and the footer stay
        // above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Starts the contacts loader or reconnects to it; results arrive in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The screen name comes from getScreenForAnalytics, so a subclass can report under its own
        // name.
        Analytics.trackScreen(getScreenForAnalytics());
        return inflater.inflate(R.layout.fragment_create_group, null);
    }

    protected String getScreenForAnalytics() {
        return "screen_group_create";
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SwipeableFrameLayout) view.findViewWithTag(R.id.TAG_SWIPEABLE_FRAMELAYOUT)).init(new SwipeableFrameLayout.SwipeableListener() {
            @Override
            public ViewGroup getViewToSwipe() {
                return (ViewGroup) view.getParent();
            }

            @Override
            public void onViewClosed() {
                getFragmentManager().beginTransaction().remove(CreateGroupFragment.this).commit();
            }
        });

        rootView = (ViewGroup) view.findViewById(R.id.root_view);
        topWrapper = (ViewGroup) view.findViewById(R.id.top_wrapper);
        coverPhotoWrapper = (ViewGroup) view.findViewById(R.id.cover_photo_wrapper);
        ivCover = (ImageView) view.findViewById(R.id.user_cover_photo);
        listWrapper = (ViewGroup) view.findViewById(R.id.list_wrapper);
        listOverlay = view.findViewById(R.id.list_overlay);
        spacerView = view.findViewById(R.id.spacer);
        etName = (ClearableEditText) view.findViewById(R.id.et_name);
        etSearch = (ClearableEditText) view.findViewById(R.id.et_search);
        listView = (StickyListHeadersListView) view.findViewById(R.id.stickylist_view);
        tvMembers = (TextView) view.findViewById(R.id.tv_members);
        tvAddMembers = (TextView) view.findViewById(R.id.tv_add_members);
        createGroupButton = (ViewGroup) view.findViewById(R.id.start_group_button);
        tvChatFooter = (TextView) view.findViewById(R.id.tv_chat_footer);

        listView.setAdapter(adapter);
        // Marks the add-members tab as current only on a fresh start, which matches the adapter's
        // initial NORMAL mode.
        if (savedInstanceState == null) {
            tvAddMembers.setSelected(true);
        }

        // Shows the member count for the current selection, which is zero for a new adapter.
        refreshButtons();

        // Hook for subclasses; it does nothing in this class.
        initDimensions();

        attachListeners();

        // A restored URI is reused. Otherwise a default cover is chosen, and that call also sets
        // localPhotoUri.
        if (localPhotoUri != null) {
            setCoverPhoto(localPhotoUri);
        } else {
            setDefaultCoverPhoto();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the same cover after the fragment is recreated.
        outState.putParcelable(STATE_LOCAL_PHOTO_URI, localPhotoUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to the cover request that carries a non-blank EXTRA_URI replaces
        // the cover; a cancellation or a blank value keeps the current cover.
        if (requestCode == RC_GROUP_COVER_PHOTO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final String uri = data.getStringExtra(IntentConsts.EXTRA_URI);
                if (StringUtils.isNotBlank(uri)) {
                    setCoverPhoto(Uri.parse(uri));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<ContactListFragment.InviContactsAndRecentThreads> onCreateLoader(int id, Bundle args) {
        // onLoadFinished uses only the contacts field of the loaded result.
        return new ContactsLoader(getActivity(), null, false);
    }

    @Override
    public void onLoadFinished(Loader<ContactListFragment.InviContactsAndRecentThreads> loader, ContactListFragment.InviContactsAndRecentThreads data) {
        // The empty view is attached when the first result arrives, so the placeholder does not
        // appear while the first load is still running.
        if(listView.getEmptyView() == null) {
            listView.setEmptyView(rootView.findViewById(R.id.empty));
        }

        // addAll appends to the list the adapter already holds instead of replacing it; the list
        // is redrawn only when addAll reports that items were added.
        if (adapter.addAll(data.contacts)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ContactListFragment.InviContactsAndRecentThreads> loader) {
        // Drops every contact and every selection once the loader's data is no longer valid.
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    protected void initDimensions() {
    }

    /**
     * Acts only when search has focus. Clearing focus fires the focus listener, which calls
     * toggleSearchMode(false) and restores the top area.
     */
    private void closeSearch() {
        if (etSearch.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            etSearch.clearFocus();
        }
    }

    protected void attachListeners() {
        // onDown returns true so the detector keeps receiving the rest of the gesture; a fling or
        // a tap on the overlay then ends search.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                closeSearch();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                closeSearch();
                return true;
            }
        });

        // The overlay covers the list while search has focus and the query is empty, so touches
        // there close search instead of reaching the list.
        listOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        tvMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchMode returns false when the adapter is already in that mode, so the query
                // is cleared and the list redrawn only on a real change. Clearing the text also
                // runs the filter with an empty query.
                if(adapter.switchMode(GroupSettingsAdapter.Mode.MEMBERS_ONLY)) {
                    etSearch.setText("");
                    adapter.notifyDataSetChanged();
                }

                tvMembers.setSelected(true);
                tvAddMembers.setSelected(false);
            }
        });

        tvAddMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the members tab, returning to the full contact list.
                if(adapter.switchMode(GroupSettingsAdapter.Mode.NORMAL)) {
                    etSearch.setText("");
                    adapter.notifyDataSetChanged();
                }

                tvAddMembers.setSelected(true);
                tvMembers.setSelected(false);
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                toggleSearchMode(hasFocus);
            }
        });

        etSearch.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs the adapter filter again; the first getFilter call also stores
                // the full list as originalData.
                adapter.getFilter().filter(s);
                // For example, just after the field gains focus the query is blank and the overlay
                // shows; typing one character hides it so the filtered rows can be tapped.
                toggleListOverlay(etSearch.hasFocus() && StringUtils.isBlank(s));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClicked(view, position);
            }
        });

        createGroupButton.setOnClickListener(this);
        coverPhotoWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCoverPhotoClicked();
            }
        });
    }

    protected void onListItemClicked(View view, int position) {
        // toggleItem reports whether the selection changed. Afterwards the footer is shown while
        // at least one contact is selected and hidden at zero, and the count on the members tab is
        // refreshed.
        if(adapter.toggleItem(position)) {
            adapter.notifyDataSetChanged();
        }
        toggleChatButton(adapter.getSelectedItemsCount() > 0);

        refreshButtons();
    }

    /**
     * Animates createGroupButton's height over 150 ms, from its measured height to the footer
     * dimension or to 0.
     */
    protected void toggleChatButton(final boolean show) {
        // The text is refreshed first, so the footer shows the new count even when the early
        // return below skips the animation.
        updateFooterText();
        // Returns early when no animation runs and the footer is already in the requested state. listWrapper's tag
        // changes only at animation end, so a repeated call during an animation restarts it from
        // the current height.
        if ((animator == null || !animator.isRunning())
                && (show && TAG_OPEN.equals(listWrapper.getTag()) || !show && !TAG_OPEN.equals(listWrapper.getTag()))) {
            return;
        }

        // Cancelling a running animator also fires its end listener, which writes listWrapper's
        // tag for the old direction before the new animation starts.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // For example, if the dimension resolves to 48 px, showing animates from 0 to 48; hiding
        // animates to 0, which leaves the button VISIBLE but zero pixels high.
        final int dst = show ? getResources().getDimensionPixelSize(R.dimen.pick_contacts_chat_footer_height) : 0;
        animator = ValueAnimator.ofInt(createGroupButton.getMeasuredHeight(), dst).setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes the height into the layout params on each frame and requests a layout so
                // the change is drawn.
                createGroupButton.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                createGroupButton.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start because toggleSearchMode may have set the button to
                // GONE.
                createGroupButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Records the final state that the early-return check reads.
                listWrapper.setTag(show ? TAG_OPEN : null);
            }
        });
        animator.start();
    }

    /**
     * At zero the text is left unchanged, since the footer is collapsing at that count.
     */
    protected void updateFooterText() {
        int count = adapter.getSelectedItemsCount();
        if (count > 0) {
            tvChatFooter.setText(getString(R.string.chat_footer_title, adapter.getSelectedItemsCount()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_group_button:
                createNewGroup();
                break;
        }
    }

    public void registerFragmentListener(ReplaceFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Passes the selected users in list order, the typed name and the current cover URI to the
     * listener.
     */
    protected void createNewGroup() {
        ArrayList<UserDescriptor> selectedUsers = adapter.getSelectedItems();

        mListener.createNewGroupChat(selectedUsers, etName.getText().toString(), localPhotoUri);
    }

    protected void refreshButtons() {
        // For example, three selected contacts format members_with_count with 3.
        tvMembers.setText(getString(R.string.members_with_count, adapter.getSelectedItemsCount()));
    }

    /**
     * Collapses the top area to 0 while search has focus and restores its saved height on exit.
     * Returns early when no animation runs and topWrapper's tag already matches the requested state.
     */
    protected void toggleSearchMode(boolean enter) {
        // Read before the cancel below, so a reversal in mid-animation knows the original height
        // is already stored.
        final boolean animating = searchAnimator != null && searchAnimator.isRunning();
        if (!animating && (enter && TAG_OPEN.equals(topWrapper.getTag()) || !enter && !TAG_OPEN.equals(topWrapper.getTag()))) {
            return;
        }

        if (searchAnimator != null) {
            searchAnimator.cancel();
            searchAnimator = null;
        }

        // The height is saved only when search is entered from rest; saving during an animation
        // would store a partly collapsed height.
        if (enter && !animating) {
            topWrapper.setTag(R.id.TAG_ORIGINAL_HEIGHT, topWrapper.getMeasuredHeight());
        }

        // Leaving search reads the height saved on entry. For example, a 300 px top area shrinks
        // from 300 to 0 on focus, and on blur grows from its current height back to 300.
        final int dst = enter ? 0 : (Integer) topWrapper.getTag(R.id.TAG_ORIGINAL_HEIGHT);
        // Starts from the current height, so a reversal continues from where the last animation
        // stopped instead of jumping.
        searchAnimator = ValueAnimator.ofInt(topWrapper.getHeight(), dst).setDuration(200);
        searchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                topWrapper.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                topWrapper.requestLayout();
            }
        });
        searchAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (enter) {
                    // The footer is hidden while search is open.
                    createGroupButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                topWrapper.setTag(enter ? TAG_OPEN : null);
                // After search closes, the footer comes back only if some contacts are still
                // selected.
                if (!enter && adapter.getSelectedItemsCount() > 0) {
                    createGroupButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchAnimator.start();

        // The overlay is shown when search is entered with focus and an empty query; on exit it is
        // always hidden.
        toggleListOverlay(enter && etSearch.hasFocus() && StringUtils.isBlank(etSearch.getText()));
    }

    protected void onCoverPhotoClicked() {
        // The chosen cover comes back in onActivityResult under RC_GROUP_COVER_PHOTO.
        startActivityForResult(new Intent(getActivity(), SetGroupCoverPhotoActivity.class), RC_GROUP_COVER_PHOTO);
    }

    protected void setCoverPhoto(Uri uri) {
        localPhotoUri = uri;
        InviPicasso.get()
                .load(localPhotoUri.toString().replace("asset://", "file:///android_asset/"))
                .fit().centerCrop()
                .into(ivCover);
    }

    protected void setDefaultCoverPhoto() {
        // Overwrites localPhotoUri with the next default cover.
        setCoverPhoto(Uri.parse(PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUri()));
    }

    private void toggleListOverlay(boolean show) {
        listOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
