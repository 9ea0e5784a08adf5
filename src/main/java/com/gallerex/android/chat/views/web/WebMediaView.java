/*
 * Shows a web page inside the chat media viewer. WebMediaView builds an InviWebFragement once,
 * passes it the url, message and view type as arguments, and forwards show, pause and full-screen
 * calls to it. The fragment holds a ScrollableWebView with an editable URL bar, an overflow menu
 * of back, forward, refresh and share buttons, and a loading overlay that the WebViewClient
 * callbacks switch between loading, error and page states. If the media controller is animating
 * when the view is created, the first load waits for a media-viewer-opened broadcast. The receiver
 * for that broadcast is registered in onCreate and removed in onDestroy, which also tears down the
 * web view.
 */
package com.gallerex.android.chat.views.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.views.addmenu.AppMediaView;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.chat.MediaViewFactory;

import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Media view for a browser page. Subclasses such as WebMessageMediaView change only the type and
 * analytics event, and the type decides the fragment's header and long-press behaviour.
 */
public class WebMediaView extends AppMediaView {

    /**
     * Starting page handed to the fragment. Later navigation is tracked in the fragment's own
     * mUrl, not here.
     */
    protected String mUrl = null;

    protected InviWebFragement mWebViewFragment;

    /**
     * May be null, in which case a long press in the fragment builds a text message from the URL
     * instead.
     */
    protected MessageDescriptor mMessage = null;

    /**
     * Only onPause sets this, and only while a fragment exists, so whenever onShow sees it true,
     * mWebViewFragment is non-null.
     */
    protected boolean mIsPaused;

    public WebMediaView(String url, MessageDescriptor message) {
        mUrl = url;
        mMessage = message;
    }

    @Override
    public void onShow(MediaController mediaContainer) {
        // Resumes the web view only after an earlier onPause, and clears the flag so a repeated
        // show doesn't resume it twice.
        if (mIsPaused) {
            mWebViewFragment.onResume();
            mIsPaused = false;
        }
        setFullScreen(mediaContainer.isFullScreen());
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_web_browser";
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onPause() {
        // Before getFragment has run there is nothing to pause, and the flag stays false.
        if (mWebViewFragment != null) {
            mIsPaused = true;
            mWebViewFragment.onPause();
        }
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        if (mWebViewFragment != null) {
            mWebViewFragment.setfullScreen(isFullScreen);
        }
    }

    @Override
    public Fragment getFragment() {
        // Built once and reused. The argument keys must match the ones the fragment's onCreate
        // reads back.
        if (mWebViewFragment == null) {
            mWebViewFragment = new InviWebFragement();
            Bundle args = new Bundle();
            args.putString("url", mUrl);
            args.putParcelable("message", mMessage);
            // getType is overridable, so WebMessageMediaView passes TYPE_WEBPAGE here, which skips
            // the browser header setup.
            args.putInt("type", getType());
            mWebViewFragment.setArguments(args);
        }
        return mWebViewFragment;
    }

    @Override
    public boolean isHandlingScreenOrientation() {
        return true;
    }

    @Override
    public int getAppPosition() {
        return 3;
    }

    @Override
    public boolean canVerticalScroll() {
        return false;
    }

    @Override
    public boolean canShowEducation() {
        return true;
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_BROWSER;
    }

    @Override
    public View getShadowView() {
        // Null until getFragment has run and the fragment's view exists, and null again after the
        // fragment's onDestroy.
        return mWebViewFragment == null ? null : mWebViewFragment.mWebView;
    }

    /**
     * Fragment that owns the web view and its controls. It reads its url, message and type only
     * from the arguments set by getFragment.
     */
    public static class InviWebFragement extends Fragment implements OnWebViewScrollChangedListener, View.OnClickListener {

        private static final String TAG = "InviWebFragment";
        private static final String GOOGLE_QUERY_URL = "https://www.google.com/search?q=";
        private static final String HTTP_PREFIX = "http://";
        private static final String HTTPS_PREFIX = "https://";
        public final static int MIN_VERTICAL_SCROLL_THRESHOLD = 20;

        private ScrollableWebView mWebView;
        private ImageButton mBackButton;
        private ImageButton mForwardButton;
        private ImageButton mMoreButton;
        private ImageButton mRefreshButton;
        private ImageButton mShareButton;
        private ViewGroup mMoreMenu;
        private ViewGroup mUrlHeader;
        private ViewGroup mLoadingView;
        private EditText mUrlText;

        private TextView mErrorText;
        private boolean mIsError;
        
        /**
         * Current page URL. It is set from the arguments and replaced by each finished page, by a
         * URL typed in the bar, and by the web view's URL on pause. Refresh and share use it.
         */
        private String mUrl;
        private BroadcastReceiver mediaViewOpenReceiver;
        /**
         * Holds the initial URL while the first load is deferred during the viewer animation, and
         * is cleared once the broadcast has loaded it.
         */
        private String mPendingUrl;
        private MessageDescriptor mMessage;
        private int mType;
        
        // image view to use spinner animation
        private ImageView mSpinner;
        private Animation mSpinAnimation;

        private boolean alwaysHideHeader = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();

            mUrl = args.getString("url");
            mMessage = (MessageDescriptor) args.getParcelable("message");
            mType = args.getInt("type");
            
            // Register a receiver to load a pending url once the media viewer is opened
            getActivity().registerReceiver(
                    mediaViewOpenReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Only the first broadcast after a deferred load does anything,
                            // because mPendingUrl is cleared. The receiver stays registered until
                            // onDestroy.
                            if (StringUtils.isNotBlank(mPendingUrl)) {
                                mWebView.loadUrl(mPendingUrl);
                                mPendingUrl = null;
                            }
                        }
                    }, new IntentFilter(IntentConsts.ACTION_MEDIA_VIEWER_OPENED));

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.web_media_view, null, false);
            mWebView = (ScrollableWebView) view.findViewById(R.id.web_view);
            mWebView.setOnWebViewScrollChangedListener(this);
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View clickedView) {

                    boolean isForwarded = false;
                    // A missing message, or a browser or web-page view, shares a fresh text
                    // message of the current mUrl, using the current time as its transient id. Any
                    // other type forwards the original message, flagged as forwarded.
                    if(mMessage == null || mType == MediaViewFactory.MediaViewType.TYPE_BROWSER || mType == MediaViewFactory.MediaViewType.TYPE_WEBPAGE) {
                        mMessage = MessageFactory.newTextMessage(mUrl, null);
                        mMessage.setLocalTransientId(System.currentTimeMillis());
                    }else {
                        isForwarded = true;
                    }

                    // The fragment must be hosted by a MainNavigationActivity, whose media
                    // controller does the sharing; any other host makes this cast fail.
                    MainNavigationActivity activity = (MainNavigationActivity)getActivity();
                    MediaController controller = activity.getChatMediaController();
                    controller.shareMessage(mMessage, isForwarded);

                    // Returning true consumes the long press, so the web view's own long-press
                    // handling doesn't also run.
                    return true;
                }
            });

            mLoadingView = (ViewGroup) view.findViewById(R.id.loading_screen);
            mUrlHeader = (ViewGroup) view.findViewById(R.id.url_header_view);

            // The 2048 game never shows the URL header, and alwaysHideHeader stops onScrollChanged()
            // from bringing it back.
            if (mType == MediaViewFactory.MediaViewType.TYPE_GAME_2048) {
                alwaysHideHeader = true;
                mUrlHeader.setVisibility(View.GONE);
            }

            mSpinner = (ImageView) view.findViewById(R.id.spinner);

            // The URL text and overflow button sit inside the header, so hiding the header hides
            // them too. The more menu is looked up from the root view.
            mUrlText = (EditText) mUrlHeader.findViewById(R.id.web_url_text);
            mMoreButton = (ImageButton) mUrlHeader.findViewById(R.id.overflow_web_button);
            mMoreButton.setOnClickListener(this);
            mMoreMenu = (ViewGroup) view.findViewById(R.id.more_menu);

            mBackButton = (ImageButton) view.findViewById(R.id.back_button);
            mBackButton.setOnClickListener(this);

            mForwardButton = (ImageButton) view.findViewById(R.id.forward_button);
            mForwardButton.setOnClickListener(this);

            mRefreshButton = (ImageButton) view.findViewById(R.id.refresh_button);
            mRefreshButton.setOnClickListener(this);

            mShareButton = (ImageButton) view.findViewById(R.id.share_button);
            mShareButton.setOnClickListener(this);

            mErrorText = (TextView) view.findViewById(R.id.web_error_text);
            
            // if the url view is internet browser, show url bar
            if (mType == MediaViewFactory.MediaViewType.TYPE_BROWSER)
                setBrowserType();

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Scripts run, but they can't open new windows on their own.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDomStorageEnabled(true);
            // setDisplayZoomControls exists from API 11. Pinch zoom stays on while the on-screen
            // zoom buttons are hidden.
            if (Build.VERSION.SDK_INT >= 11) {
                webSettings.setDisplayZoomControls(false);
            }
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Callbacks can still arrive after onDestroy has nulled mWebView, and this
                    // check skips the UI updates then. The same check guards the other callbacks.
                    if (mWebView != null) {
                        // Clearing the error flag lets a new load recover from an earlier failure,
                        // since onPageFinished reveals the page only while the flag is false.
                        mIsError = false;
                        mSpinAnimation = AnimationUtils.loadAnimation(InviApplication.getInstance()
                                .getApplicationContext(), R.anim.spin);
                        mSpinner.setImageResource(R.drawable.ic_spinner);
                        mSpinner.startAnimation(mSpinAnimation);
                        mSpinner.setVisibility(View.VISIBLE);                        
                        // The page stays hidden behind the loading overlay until onPageFinished,
                        // so a half-rendered page isn't shown.
                        mWebView.setVisibility(View.GONE);
                        mLoadingView.setBackgroundColor(getResources().getColor(R.color.page_loading_color));
                        mLoadingView.setVisibility(View.VISIBLE);
                        mErrorText.setVisibility(View.GONE);
                        mUrlText.setText(url);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (mWebView != null) {
                        // onPageFinished can still follow an error, and this flag keeps the error
                        // overlay on screen instead of the blank page.
                        mIsError = true;
                        mWebView.setVisibility(View.GONE);
                        mSpinner.clearAnimation();
                        mSpinner.setImageResource(R.drawable.preview_error);
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingView.setBackgroundColor(getResources().getColor(R.color.page_loading_error));
                        mUrlText.setText(failingUrl);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (mWebView != null && !mIsError) {
                        mLoadingView.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                        // Back and forward are re-enabled from the web view's history after each
                        // finished page.
                        mBackButton.setEnabled(mWebView.canGoBack());
                        mForwardButton.setEnabled(mWebView.canGoForward());
                        mErrorText.setVisibility(View.GONE);
                        // mUrl follows the final URL after redirects, so refresh and share use the
                        // page actually shown.
                        mUrl = url;
                        mUrlText.setText(url);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the web view load the URL itself.
                    boolean retVal = false;
                    Activity activity = getActivity();
                    Intent intent;
                    try {
                        // Intent URLs are parsed into the intent they describe. A plain URL
                        // becomes a view intent carrying that URL as its data.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // BROWSABLE plus a null component and, from API 15, a null selector
                        // restrict the target to activities that accept browser links, not a
                        // component named inside the link.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= 15) {
                            intent.setSelector(null);
                        }
                        Uri data = intent.getData();
                        // An intent without data is left to the web view to load.
                        if (data == null)
                            return retVal;
                        String scheme = data.getScheme();

                        // http and https load in this same web view and the override returns true.
                        // Other schemes, such as mailto:, go to other apps.
                        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                            view.loadUrl(url);
                            return true;
                        }
                        // non-web schemes are handed to other apps
                        try {
                            // If no app handles the scheme, the failure is only logged, and
                            // returning true still keeps the web view from loading it.
                            startActivityForResult(intent, -1);
                        } catch (ActivityNotFoundException ex) {
                            Logger.w(TAG, "No activity for " + url + ": " + ex.getMessage());
                        }
                        return true;
                    } catch (URISyntaxException ex) {
                        // A URL that can't be parsed falls through, and the web view loads it
                        // itself.
                        Logger.w(TAG, "Bad URI " + url + ": " + ex.getMessage());
                    }
                    return retVal;
                }
            });
            
            // A load started during the viewer's opening animation is deferred. The receiver from
            // onCreate loads mPendingUrl when the opened broadcast arrives.
            if (MediaController.isAnimating()) {
                // queue this action till the animation finishes
                mPendingUrl = mUrl;
            } else {
                mWebView.loadUrl(mUrl);
            }
            // The bar shows the starting URL before any page callback fires.
            mUrlText.setText(mUrl);

            mUrlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the Go action with non-empty text navigates, yet every editor action is
                    // consumed by returning true.
                    if (actionId == EditorInfo.IME_ACTION_GO && mUrlText != null && mUrlText.getText().length() > 0) {
                        String text = mUrlText.getText().toString();
                        StringBuilder builder = new StringBuilder();
                        if (!com.gallerex.android.utils.StringUtils.isValidUrl(text)) {
                            // assume web search
                            builder.append(GOOGLE_QUERY_URL + text);
                            text = builder.toString();
                        } else {
                            if (!text.startsWith(HTTP_PREFIX) && !text.startsWith(HTTPS_PREFIX)) {
                                builder.append(HTTP_PREFIX + text);
                                text = builder.toString();
                            }
                        }
                        mUrl = text;
                        mWebView.loadUrl(mUrl);
                        // Hides the keyboard once navigation starts, so the page isn't covered.
                        InputMethodManager imm = (InputMethodManager) InviApplication.getInstance().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mUrlText.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            return view;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // t is the vertical scroll offset. From oldt 100 to t 130 the delta is 30, and
            // scrolling down hides the header and the more menu. A negative delta shows the header
            // again but leaves the menu closed, and zero changes nothing.
            int deltaT = t - oldt;
            if (!alwaysHideHeader) {
                if (deltaT > 0) {
                    mUrlHeader.setVisibility(View.GONE);
                    mMoreMenu.setVisibility(View.GONE);
                } else if (deltaT < 0) {
                    mUrlHeader.setVisibility(View.VISIBLE);
                }
            }
        }

        public WebView getWebView() {
            return mWebView;
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mWebView != null) {
                // Saves where the user is, so a later refresh or share uses that page.
                mUrl = mWebView.getUrl();
                mWebView.onPause();
            }
        }

        @Override
        public void onResume() {
            if (mWebView != null) {
                // The web view resumes before the fragment's own onResume, the reverse of onPause.
                mWebView.onResume();
            }
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            if (mWebView != null) {
                // Blanks the page before destroying it, so the content stops running. Nulling
                // mWebView makes late client callbacks and getShadowView find no view.
                mWebView.loadData("", "text/html", "UTF-8");
                mWebView.clearView();
                mWebView.freeMemory();
                mWebView.destroy();
                mWebView = null;
            }

            // Pairs with the registration in onCreate. Each fragment instance registers once and
            // unregisters here.
            getActivity().unregisterReceiver(mediaViewOpenReceiver);
            super.onDestroy();
        }

        public void setfullScreen(boolean isFullScreen) {
            
        }
        
        /**
         * Shows the header, uses a white loading overlay and hides the spinner. onPageStarted
         * shows the spinner again and resets the overlay colour for each load.
         */
        public void setBrowserType(){
            mUrlHeader.setVisibility(View.VISIBLE);
            mLoadingView.setBackgroundColor(getResources().getColor(R.color.white));
            mSpinner.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View clickedView) {
            try {
                // Errors from any button are logged instead of reaching the click dispatcher.
                switch (clickedView.getId()) {
                    case R.id.overflow_web_button:
                        onOverFlowButtonClicked();
                        break;

                    case R.id.back_button:
                        onBackButtonClicked();
                        break;

                    case R.id.forward_button:
                        onForwardButtonClicked();
                        break;

                    case R.id.refresh_button:
                        onRefreshButtonClicked();
                        break;

                    case R.id.share_button:
                        onShareButtonClicked();
                        break;
                }
            } catch (Throwable t) {
                Logger.e(TAG, t);
            }
        }

        private void onOverFlowButtonClicked() {
            if (mMoreMenu.getVisibility() == View.GONE) {
                mMoreMenu.setVisibility(View.VISIBLE);
            } else {
                mMoreMenu.setVisibility(View.GONE);
            }
            // Back and forward states are refreshed whenever the menu is toggled, so they match
            // the current history even if no page has finished since the last change.
            mBackButton.setEnabled(mWebView.canGoBack());
            mForwardButton.setEnabled(mWebView.canGoForward());
        }

        private void onBackButtonClicked() {
            mWebView.goBack();
        }

        private void onForwardButtonClicked() {
            mWebView.goForward();
        }

        private void onRefreshButtonClicked() {
            // Reloads mUrl, which is the last finished, typed or paused URL, not necessarily the
            // page that is loading now.
            mWebView.loadUrl(mUrl);
        }

        private void onShareButtonClicked() {
            // isAdded ensures getActivity is available before the share intent starts.
            if (isAdded()) {
                getActivity().startActivity(IntentUtils.getShareTextIntent(mUrl));
            }

        }
    }
}
