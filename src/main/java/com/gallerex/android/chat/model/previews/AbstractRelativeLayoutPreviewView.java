/*
 * Base RelativeLayout for chat rows that holds the bound model and manages an optional pop-up
 * action bar. showActionBar builds the bar and a dark dim overlay on demand and lets subclasses
 * fill it through initActionBar and refreshActionBarState. hideActionBar removes both, after a
 * slide-up animation if asked. A subclass that returns true from hasActionBarButton gets a "more"
 * button when the view is attached, and clicking that button hands this view to the chat fragment.
 * The fragment lookups require the hosting context to implement
 * ChatFragment.IChatFragmentContainer and to be a BaseServiceActivity.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gallerex.android.activities.BaseServiceActivity;
import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.actions.IActionBarContainer;
import com.gallerex.android.chat.actions.IMessageActionHandler;
import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.utils.AnimationUtils;
import com.gallerex.android.utils.simplifiers.SimpleAnimationListener;
import com.gallerex.android.view.widgets.ImageButton;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

public abstract class AbstractRelativeLayoutPreviewView<T extends ICatalogAdapterItemModel> extends RelativeLayout
        implements ICatalogAdapterItemView<T>, IMessageActionHandler, IActionBarContainer, View.OnClickListener {

    /**
     * One params object is shared by every row's button; -1 is RelativeLayout.TRUE, pinning the
     * button to the top right corner.
     */
    private static RelativeLayout.LayoutParams ACTIONBAR_BUTTON_LAYOUT_PARAMS = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    static {
        ACTIONBAR_BUTTON_LAYOUT_PARAMS.addRule(ALIGN_PARENT_TOP, -1);
        ACTIONBAR_BUTTON_LAYOUT_PARAMS.addRule(ALIGN_PARENT_RIGHT, -1);
        ACTIONBAR_BUTTON_LAYOUT_PARAMS.setMargins(0, 0, 0, 0);
    }

    protected T mModel;

    private MessageActionBar mActionBar = null;
    private ImageButton mActionBarButton;
    private ImageView mActionBarBackgroundDim;
    /**
     * -1 means no height has been recorded yet.
     */
    private int mOriginalHeight = -1;

    public AbstractRelativeLayoutPreviewView(Context context) {
        super(context);
        // Descendants cannot take focus, so clicks reach the row itself; subclasses such as
        // TextMessageView change this after calling super.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public void onClick(View v) {
        if (v == mActionBarButton) {
            getChatFragment().onActionBarButtonClicked(this);
        }
    }

    @Override
    public boolean hasActionBarButton() {
        return false;
    }

    @Override
    public void set(T itemModel, int position) {
        mModel = itemModel;
    }

    protected void initActionBar(MessageActionBar actionBar) {}

    @Override
    public boolean onMessageActionClicked(int actionId) {
        return false;
    }

    protected void refreshActionBarState(MessageActionBar actionBar) {}

    /**
     * Both this cast and the one in getFragmentManager throw ClassCastException if the view was
     * created with a context that is not the chat container activity.
     */
    protected ChatFragment getChatFragment() {
        return ((ChatFragment.IChatFragmentContainer)getContext()).getChatFragment();
    }

    protected MediaController getMediaController() {
        return getChatFragment().getMediaController();
    }

    protected FragmentManager getFragmentManager() {
        return ((BaseServiceActivity)getContext()).getSupportFragmentManager();
    }

    @Override
    protected final void onCreateContextMenu(ContextMenu menu) {
        // suppresses the default view context menu
    }

    public void onCreateContextMenu(ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
    }

    public void onContextMenuItemSelected(int itemId) {
    }

    /**
     * The bar counts as showing from its creation until removeActionBar runs, including during the
     * hide animation.
     */
    public boolean isActionBarShowing() {
        return mActionBar != null;
    }

    @Override
    public void showActionBar(boolean animated) {
        if (!isActionBarShowing() && canShowActionBar()) {

            if (mActionBar == null) {
                mActionBar = new MessageActionBar(this, getContext());
                mActionBarBackgroundDim = new ImageView(getContext());
                mActionBarBackgroundDim.setImageDrawable(new ColorDrawable(0x90000000));
                initActionBar(mActionBar);
                refreshActionBarState(mActionBar);
                // Inserting at getChildCount() - 1 puts each new view just before the last child.
                // With children [content, button], the dim goes in at 1 and the bar at 2, giving
                // [content, dim, bar, button], so the bar sits above the dim and below the button.
                // The dim is sized to the row as it is at this moment.
                addView(mActionBarBackgroundDim, getChildCount() - 1, new RelativeLayout.LayoutParams(getWidth(), getHeight()));
                addView(mActionBar, getChildCount() - 1, MessageActionBar.ACTION_BAR_LAYOUT_PARAMS);
            }

            if (animated) {
                // Measuring with 0 specs (unspecified) gives the bar's natural height, so it can
                // start fully above the row and slide down to 0 over 200 ms while the dim fades
                // in.
                mActionBar.measure(0, 0);
                AnimationUtils.translateY(mActionBar, -mActionBar.getMeasuredHeight(), 0, 200);
                AnimationUtils.fadeIn(mActionBarBackgroundDim, true, 300);
            }
        }
    }

    @Override
    public void hideActionBar(boolean animated) {
        if (isActionBarShowing()) {
            if (animated) {
                TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mActionBar.getMeasuredHeight());
                translate.setDuration(200);
                translate.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal waits for the slide to finish; until then isActionBarShowing
                        // stays true, so a show call in that window does nothing.
                        removeActionBar();
                    }
                });
                mActionBar.startAnimation(translate);
                AlphaAnimation dimFadeOut = new AlphaAnimation(1.0f, 0.0f);
                dimFadeOut.setDuration(200);
                mActionBarBackgroundDim.startAnimation(dimFadeOut);
            } else {
                removeActionBar();
            }
        }
    }

    /**
     * Nulling both fields makes the next showActionBar build a fresh bar and dim.
     */
    private void removeActionBar() {
        if (mActionBar != null) {
            removeView(mActionBar);
            removeView(mActionBarBackgroundDim);
            mActionBar = null;
            mActionBarBackgroundDim = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The button comes last, so the action bar goes in below it.
        if (hasActionBarButton() && mActionBarButton == null) {
            mActionBarButton = new ImageButton(getContext());
            mActionBarButton.setImageResource(android.R.drawable.ic_menu_more);
            mActionBarButton.setOnClickListener(this);
            addView(mActionBarButton, ACTIONBAR_BUTTON_LAYOUT_PARAMS);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first positive height is kept; later size changes leave it alone.
        if (mOriginalHeight == -1) {
            if (h > 0) {
                mOriginalHeight = h;
            }
        }
    }

}
