/*
 * Plays a YouTube video inside a WebView by loading an HTML page that pulls in the IFrame player
 * script and builds an autoplaying player for one video id. The id travels in the fragment
 * arguments set by newInstance. onCreateView prepares the WebView, onShow substitutes the escaped
 * id into the page template and loads it, and onHide tears the WebView down and drops the
 * reference. onShow therefore needs onCreateView to have run first, and the class serves as both
 * the media view and its own fragment, so getFragment returns itself.
 */
package com.gallerex.android.chat.views.youtube;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.chat.MediaViewFactory;

public class YouTubeWebMediaView extends Fragment implements IMediaView {

    private static final String VIDEO_ID = "videoId";

    private WebView mWebView;

    private Animation mShowAnimation;

    private int mWidth;
    private int mHeight;

    /**
     * Page template whose id placeholder is replaced in onShow. The player fills the page and sets
     * playerVars to autoplay and to turn off info, related videos, the fullscreen button and most
     * branding, and onPlayerReady also calls playVideo once the player is ready.
     */
    String data =
            "<!DOCTYPE HTML><html><body style=\"margin: 0; padding: 0\"><div id=\"player\"></div><script>" +
                    "var tag = document.createElement('script');tag.src = \"http://www.youtube.com/iframe_api\";var firstScriptTag = " +
                    "document.getElementsByTagName('script')[0]; firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);" +
                    "var done = false;var player;function onYouTubeIframeAPIReady() {" +
                    "player = new YT.Player('player', {height: '100%',width: '100%'," +
                    " videoId: '{videoId}', playerVars: { " +
                    "'autoplay':1, 'showinfo': 0, 'rel': 0, 'fs':0, 'modestbranding':1 " +
                    "},events: {'onReady': onPlayerReady,'onStateChange': onPlayerStateChange}});}function onPlayerReady(event) {" +
                    "event.target.playVideo();}function onPlayerStateChange(event) {}function stopVideo() {player.stopVideo();}" +
                    "</script></body></html>";

    public YouTubeWebMediaView() {
        super();
        // Runs the display setup at construction, so the fade-in animation and width exist before
        // onCreateView uses them.
        init();
    }

    @Override
    public String getAnalyticsEventByType() {
        return null;
    }

    /**
     * Stores the id in the arguments bundle rather than a field, and onShow reads it back through
     * getArguments.
     */
    public static YouTubeWebMediaView newInstance(String videoId) {
        Bundle args = new Bundle();
        args.putString(VIDEO_ID, videoId);

        YouTubeWebMediaView youtubeMediaView = new YouTubeWebMediaView();
        youtubeMediaView.setArguments(args);

        return youtubeMediaView;
    }

    private void init() {
        Context context = InviApplication.getInstance();
        mShowAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // Only the screen width is taken from the display metrics here.
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mediaViewUI = inflater.inflate(R.layout.youtube_web_media_view, null);
        mWebView = (WebView)mediaViewUI.findViewById(R.id.web_view);
        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
        mWebView.setScrollContainer(false);
        // The custom-view callbacks only log and never attach the view the page offers.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Logger.i("", "onShowCustomView");
            }

            @Override
            public void onHideCustomView() {
                Logger.i("", "onHideCustomView");
            }

        });

        // Setting a client, even an empty one, keeps page navigation inside this WebView instead
        // of handing URLs to another app.
        mWebView.setWebViewClient(new WebViewClient() {});
        // JavaScript must be on for the template's player script to run.
        mWebView.getSettings().setJavaScriptEnabled(true);

        return mediaViewUI;
    }

    @Override
    public void onShow(MediaController mediaContainer) {
        mWebView.setVisibility(View.VISIBLE);
        String embedCode = data.replace("{videoId}", escapeJsString(getArguments().getString(VIDEO_ID)));
        Logger.d("", embedCode);
        // The YouTube base URL gives the loaded page a YouTube origin instead of a blank one.
        mWebView.loadDataWithBaseURL("http://www.youtube.com", embedCode, "text/html", "UTF-8", null);
        mWebView.startAnimation(mShowAnimation);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public void onHide() {
        mWebView.stopLoading();
        // Replaces the player page with an empty one before destruction, ending the page's
        // playback and scripts.
        mWebView.loadData("", "text/html", "UTF-8");
        mWebView.clearView();
        mWebView.freeMemory();
        mWebView.setVisibility(View.GONE);
        mWebView.destroy();
        // The reference is dropped after destroy, so calling onShow again needs onCreateView to
        // create a new WebView first.
        mWebView = null;
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        // NO OP
    }

    @Override
    public boolean canShowEducation() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isHandlingScreenOrientation() {
        return false;
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_YOUTUBE_PLAYER;
    }

    @Override
    public View getShadowView() {
        return null;
    }

    @Override
    public boolean canVerticalScroll() {
        return false;
    }
}
