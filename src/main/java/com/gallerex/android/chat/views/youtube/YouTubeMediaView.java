/*
 * Provides the YouTube search panel of the chat media menu. getFragment creates one
 * InviYouTubeMenuFragment on first use, and that fragment holds a search bar, a spinner, a logo
 * and a result list. Pressing the keyboard's search action clears the list and starts a SearchTask
 * that fetches catalog results and adds them to the adapter when it finishes. A tap on a row opens
 * a rich media view for that row's id through the activity's chat media controller. A long press
 * turns the row into a message and shares it, and remembers the row view so getShadowView can
 * return it, while the outer view's lifecycle callbacks do nothing.
 */
package com.gallerex.android.chat.views.youtube;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.MediaViewFactory;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.chat.views.addmenu.AppMediaView;
import com.gallerex.android.contentproviders.youtube.YouTubeCatalogAdapter;
import com.gallerex.android.contentproviders.youtube.model.YouTubeAdapterItemModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.view.widgets.ClearableEditText;
import com.gallerex.android.view.widgets.catalog.CatalogAdapter;

public class YouTubeMediaView extends AppMediaView {

    private static final String TAG = "YouTubeMediaView";

    @Override
    public int getAppPosition() {
        return 4;
    }

    @Override
    public boolean canShowEducation() {
        return false;
    }

    @Override
    public boolean canVerticalScroll() {
        return false;
    }

    /**
     * Created on the first getFragment call and reused afterwards, so repeated calls return the
     * same fragment and getShadowView reads that same instance.
     */
    private InviYouTubeMenuFragment mInviYouTubeMenuFragment;

    @Override
    public void onShow(MediaController mediaContainer) {
        // NO OP
    }

    @Override
    public void onHide() {
        // NO OP
    }

    @Override
    public void onPause() {
        // NO OP
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        // NO OP
    }

    @Override
    public boolean isHandlingScreenOrientation() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        if (mInviYouTubeMenuFragment == null) {
            mInviYouTubeMenuFragment = new InviYouTubeMenuFragment();
        }
        return mInviYouTubeMenuFragment;
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_YOUTUBE_SEARCH;
    }

    @Override
    public View getShadowView() {
        // Null if getFragment has not run yet or until a row has been long-pressed, and
        // afterwards the row pressed most recently.
        return mInviYouTubeMenuFragment == null ? null : mInviYouTubeMenuFragment.mShadowView;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_youtube_search";
    }

    /**
     * Acts as its own editor-action, click and long-click listener; all three are wired in
     * onCreateView, so searches and taps depend on the views and adapter created there.
     */
    public static class InviYouTubeMenuFragment extends Fragment implements TextView.OnEditorActionListener,
                                                                            AdapterView.OnItemClickListener,
                                                                            AdapterView.OnItemLongClickListener {
        private ClearableEditText mSearchView;

        private ListView mListView;

        private ImageView mSpinner;

        private ImageView mLogo;

        private Animation mAnimation;

        private MediaController mMediaController;

        private YouTubeCatalogAdapter mAdapter;

        /**
         * Row view of the most recent long press, read by the outer class's getShadowView.
         */
        private View mShadowView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with no parent, so the layout root's own layout params are not resolved
            // against the container here.
            View v = inflater.inflate(R.layout.youtube_catalog_empty_view, null, false);

            mSearchView = (ClearableEditText)v.findViewById(R.id.youtube_search_bar);
            mSearchView.setOnEditorActionListener(this);
            // Focuses the search bar at creation so typing goes straight into it.
            mSearchView.requestFocus();

            mSpinner = (ImageView)v.findViewById(R.id.spinner);
            mLogo = (ImageView)v.findViewById(R.id.logo);

            mListView = (ListView)v.findViewById(R.id.youtube_search_list);
            mAdapter = new YouTubeCatalogAdapter(getActivity());
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);

            return v;
        }

        /**
         * Clears the current rows before the new task starts, so old results disappear even when
         * the new search yields nothing.
         */
        private void searchYouTube(String query) {
            mAdapter.clear();
            CatalogAdapter.SearchParams searchParams = new CatalogAdapter.SearchParams(query, 1, 50);
            SearchTask mSearchTask = new SearchTask(searchParams);
            mSearchTask.execute();
        }

        /**
         * Moves one search through three steps: onPreExecute swaps the list for the logo and
         * spinner, onExecute asks the adapter for results, and onPostExecute adds them. As an
         * inner class, it reaches the fragment's views and adapter directly.
         */
        private class SearchTask extends AsyncTaskExecutor.InviAsyncTask<YouTubeAdapterItemModel[]> {

            private CatalogAdapter.SearchParams mSearchParams;

            public SearchTask(CatalogAdapter.SearchParams params) {
                mSearchParams = params;
            }

            @Override
            protected void onPreExecute() {
                // Hides the list and shows the logo while the search runs; onPostExecute reverses
                // this only when a result array arrives.
                showSpinner();
                mListView.setVisibility(View.GONE);
                mLogo.setVisibility(View.VISIBLE);
            }

            @Override
            protected YouTubeAdapterItemModel[] onExecute() {
                YouTubeAdapterItemModel[] adapterItems = null;
                try {
                    // Any throwable from the fetch is logged and leaves the result null, which
                    // onPostExecute treats as no results; a task cancelled before the check also
                    // returns null.
                    CatalogAdapter.SearchResults<YouTubeAdapterItemModel> searchResults = mAdapter.getBackgroundSearchResults(mSearchParams);
                    if (searchResults != null && !isCancelled()) {
                        adapterItems = searchResults.getItems();
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, e);
                }
                return adapterItems;
            }

            @Override
            protected void onPostExecute(YouTubeAdapterItemModel[] adapterItems) {
                // A null result only stops the spinner. An empty array still shows the (empty) list
                // and hides the logo.
                if (adapterItems != null) {
                    for (YouTubeAdapterItemModel item : adapterItems) {
                        mAdapter.add(item);
                    }
                    mListView.setVisibility(View.VISIBLE);
                    mLogo.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
                hideSpinner();
            }

        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Only the keyboard's search action triggers a search; other actions are passed
            // through untouched.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchYouTube(mSearchView.getText().toString());
                mSearchView.requestFocus();
            }

            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the search starts.
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row position indexes the adapter directly, and the item's id is handed to the
            // factory to build the view opened through the shared controller.
            IMediaView mediaView = MediaViewFactory.createRichMediaView(9, null, mAdapter.getItem(position).id);
            getMediaController().openMediaViewWithNonMessageViews(mediaView);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Stores the pressed row before sharing, so getShadowView already returns it while the
            // share is in progress.
            mShadowView = view;
            MessageDescriptor message = mAdapter.getItem(position).toMessage();

            // Stamps the message with the current time as its local transient id, so repeated
            // shares of one row get different ids unless they fall in the same millisecond.
            message.setLocalTransientId(System.currentTimeMillis());

            getMediaController().shareMessage(message, false);
            // Returning true consumes the long press, so the list does not also deliver a click
            // for it.
            return true;
        }

        /**
         * Looked up once from the host activity, which must be a MainNavigationActivity for the
         * cast to succeed, and then cached.
         */
        private MediaController getMediaController() {
            if (mMediaController == null) {
                mMediaController = ((MainNavigationActivity)getActivity()).getChatMediaController();
            }
            return mMediaController;
        }

        private void showSpinner() {
            // The spin animation is loaded once with the application context and reused for later
            // searches.
            if (mAnimation == null) {
                mAnimation = AnimationUtils.loadAnimation(InviApplication.getInstance(), R.anim.spin);
            }
            mSpinner.setAnimation(mAnimation);
            mSpinner.setVisibility(View.VISIBLE);
        }

        private void hideSpinner() {
            mSpinner.setVisibility(View.GONE);
            // Clearing the animation after hiding detaches it from the spinner view.
            mSpinner.setAnimation(null);
        }
    }
}
