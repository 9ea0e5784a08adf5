/*
 * Draws and drives a fast-scroll index bar along the right edge of a ListView whose adapter
 * implements SectionIndexer. The host view forwards its draw, touch and size-change calls here. A
 * touch on the bar maps its y coordinate to a section and scrolls the list to that section's first
 * position, while a floating preview shows the section as text or, for '@' labels, as an icon.
 * Visibility follows a four-state machine advanced by Handler messages that step mAlphaRate toward
 * 1 or 0 and invalidate the canvas view.
 */
package com.gallerex.android.friends;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.gallerex.android.R;
import com.gallerex.android.friends.contacts.LabelThumb;

public class IndexScroller {
    private float mDensity;
    private float mScaledDensity;
    /**
     * Opacity factor between 0 and 1 that scales the alpha of the bar background and its labels.
     */
    private float mAlphaRate;
    private int mState = STATE_HIDDEN;
    private RectF mIndexbarRect;

    /**
     * The states are numbered 0 to 3 in order, which lets setState reject any value outside that
     * range.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;

    /**
     * Delay after entering the hiding state before the first fade-out step runs.
     */
    private static final int HIDING_TIME_MILLIS = 3000;

    private float mIndexbarWidth;
    private float mIndexbarMargin;
    private float mPreviewPadding;
    /**
     * Baseline y of the current section's label, recomputed on every draw so the preview box can
     * be centered on it.
     */
    private float mCurrentSectionY = -1;
    /**
     * -1 means no section is under the finger, and then no preview is drawn.
     */
    private int mCurrentSection = -1;
    private Context mContext;
    private int mListViewWidth;
    private int mListViewHeight;
    /**
     * Set by a press on the bar and cleared on release, so moves keep being consumed even after
     * the finger leaves the bar.
     */
    private boolean mIsIndexing = false;

    private ListView mListView = null;
    private View mCanvasView = null;
    private SectionIndexer mIndexer = null;
    private String[] mSections = null;

    /**
     * Built without a Looper argument, this Handler binds to the constructing thread's looper, so
     * the scroller must be created on a looper thread such as the UI thread. Every message uses
     * what 0 and runs one step for the current state; fade re-posts, so the steps repeat every 10
     * ms.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (mState) {
                case STATE_SHOWING:
                    // Fade in effect
                    mAlphaRate += (1 - mAlphaRate) * 0.2;
                    // Each step closes 20% of the gap to 1: 0, 0.2, 0.36, 0.488 and so on. After
                    // 11 steps, about 110 ms, the value passes 0.9 and snaps to 1.
                    if (mAlphaRate > 0.9) {
                        mAlphaRate = 1;
                        setState(STATE_SHOWN);
                    }

                    if(mCanvasView != null){
                        mCanvasView.invalidate();
                    }
                    // This still posts after switching to shown. That next message hits the shown
                    // case, which starts hiding, so a fade-in always leads into the 3-second
                    // fade-out countdown.
                    fade(10);
                    break;

                case STATE_SHOWN:
                    setState(STATE_HIDING);
                    break;

                case STATE_HIDING:
                    // Fade out effect
                    mAlphaRate -= mAlphaRate * 0.2;
                    // Each step removes 20% of the remaining alpha: 1, 0.8, 0.64 and so on. After
                    // 11 steps the value drops below 0.1 and snaps to 0.
                    if (mAlphaRate < 0.1) {
                        mAlphaRate = 0;
                        setState(STATE_HIDDEN);
                    }
                    if(mCanvasView != null){
                        mCanvasView.invalidate();
                    }
                    // Once hidden, the one extra message matches no case, so the fade loop stops
                    // there.
                    fade(10);
                    break;
            }
        }
    };

    /**
     * The adapter is read only here, so an adapter set on the list later needs its own setAdapter
     * call. Sizes are in dp: a 20dp-wide bar, a 10dp margin and 5dp preview padding.
     */
    public IndexScroller(Context context, ListView lv) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mListView = lv;
        setAdapter(mListView.getAdapter());

        mIndexbarWidth = 20 * mDensity;
        mIndexbarMargin = 10 * mDensity;
        mPreviewPadding = 5 * mDensity;
    }

    public boolean isIndexing(){
        return mIsIndexing;
    }

    /**
     * The canvas view is what gets invalidated. draw also reads its size when no bar rectangle
     * exists yet, so it must be set before the first visible draw.
     */
    public void setmCanvasView(View mCanvasView) {
        this.mCanvasView = mCanvasView;
    }

    public void draw(Canvas canvas) {
        if (mState == STATE_HIDDEN || canvas == null) return;

        // mAlphaRate determines the rate of opacity
        Paint indexbarPaint = new Paint();
        indexbarPaint.setColor(Color.BLACK);
        indexbarPaint.setAlpha((int) (64 * mAlphaRate));
        indexbarPaint.setAntiAlias(true);

        if (mIndexbarRect == null) {
            // Covers the case where onSizeChanged has not run. For example, a width of 1080 at
            // density 3 gives a bar from x 990 to 1050.
            mListViewWidth = mCanvasView.getWidth();
            mListViewHeight = mCanvasView.getHeight();
            mIndexbarRect = new RectF(mListViewWidth - mIndexbarMargin - mIndexbarWidth, mIndexbarMargin, mListViewWidth - mIndexbarMargin, mListViewHeight - mIndexbarMargin);
        }

        if(mSections == null){
            // Sections are fetched lazily on the first draw if notifyDataSetChanged has not been
            // called.
            notifyDataSetChanged();
        }

        if(mSections != null && mSections.length > 0){
            // Draw the index bar
            canvas.drawRoundRect(mIndexbarRect, 5 * mDensity, 5 * mDensity, indexbarPaint);
            // The bar height, minus the inner margin at the top and bottom, is split evenly. For
            // example, a height of 1800 with a margin of 30 and 26 sections gives (1800 - 60) /
            // 26, about 66.9 px per section.
            float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length;
            Paint indexPaint = new Paint();
            indexPaint.setColor(Color.WHITE);
            indexPaint.setAlpha((int) (255 * mAlphaRate));
            indexPaint.setAntiAlias(true);
            indexPaint.setTextSize(12 * mScaledDensity);

            // Vertically centers one line of label text inside its section slot.
            float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;
            if (mCurrentSection >= 0) {
                Paint previewPaint = new Paint();
                previewPaint.setColor(Color.BLACK);
                previewPaint.setAlpha(96);
                previewPaint.setAntiAlias(true);

                //Turn off shadowLayer if mListView is in edit mode
                if(mListView == null || !mListView.isInEditMode()){
                    previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));
                }

                Paint previewTextPaint = new Paint();
                previewTextPaint.setColor(Color.WHITE);
                previewTextPaint.setAntiAlias(true);
                previewTextPaint.setTextSize(50 * mScaledDensity);

                float previewTextWidth = previewTextPaint.measureText(mSections[mCurrentSection]);
                float previewSize = 2 * mPreviewPadding + previewTextPaint.descent() - previewTextPaint.ascent();
                // The same baseline formula the label loop uses below, so the preview lines up
                // with the current label.
                mCurrentSectionY = mIndexbarRect.top + mIndexbarMargin + mCurrentSection * sectionHeight + paddingTop - indexPaint.ascent();
                // A square previewSize wide, placed to the left of the bar starting at 2 *
                // previewSize from the right edge.
                RectF previewRect = new RectF(mListViewWidth - 2 * previewSize, mCurrentSectionY - previewSize / 2, ((float) mListViewWidth - 2 * previewSize) + previewSize, mCurrentSectionY + previewSize / 2);
                canvas.drawRoundRect(previewRect, 5 * mDensity, 5 * mDensity, previewPaint);

                //Is this a resource id (img label) ?
                if (mSections[mCurrentSection].startsWith("@")) {
                    int resourceID;
                    String tag = mSections[mCurrentSection].substring(1);//Drop the @

                    if (tag.compareTo(String.valueOf(LabelThumb.LabelTypes.CHAT)) == 0) {
                        resourceID = R.drawable.ic_chats_magnified;
                    }
                    else if (tag.compareTo(String.valueOf(LabelThumb.LabelTypes.GROUP)) == 0) {
                        resourceID = R.drawable.ic_groups_magnified;
                    }
                    else if (tag.compareTo(String.valueOf(LabelThumb.LabelTypes.BROADCAST)) == 0) {
                        resourceID = R.drawable.ic_status_sent;
                    }
                    else {//a tag looking like '@NotValid' should not be displayed
                        return;
                    }

                    Resources res = mContext.getResources();
                    Bitmap bmp = BitmapFactory.decodeResource(res, resourceID);

                    canvas.drawBitmap(bmp, previewRect.left + (previewSize - bmp.getWidth()) / 2 - 1, previewRect.top + (previewSize - bmp.getHeight()) / 2 - 1, previewTextPaint);
                }
                else {//Not a resource ID
                    //Draw the text
                    canvas.drawText(mSections[mCurrentSection], previewRect.left + (previewSize - previewTextWidth) / 2 - 1, previewRect.top + mPreviewPadding - previewTextPaint.ascent() + 1, previewTextPaint);
                }
            }

            for (int i = 0; i < mSections.length; i++) {
                // Centers the label horizontally within the bar width; an icon replaces this with
                // its bitmap width.
                float paddingLeft = (mIndexbarWidth - indexPaint.measureText(mSections[i])) / 2;

                //Is this a resource id (img label) ?
                if (mSections[i].startsWith("@")) {
                    int resourceID;
                    String type = mSections[i].substring(1);//Drop the @

                    if (type.compareTo(String.valueOf(LabelThumb.LabelTypes.CHAT)) == 0) {
                        resourceID = R.drawable.ic_fastscroll_chats;
                    }
                    else if (type.compareTo(String.valueOf(LabelThumb.LabelTypes.GROUP)) == 0) {
                        resourceID = R.drawable.ic_fastscroll_groups;
                    }
                    else if (type.compareTo(String.valueOf(LabelThumb.LabelTypes.BROADCAST)) == 0) {
                        resourceID = R.drawable.ic_status_sent;
                    }
                    else {//a tag looking like '@NotValid' should not be displayed
                        return;
                    }

                    Resources res = mContext.getResources();
                    Bitmap bmp = BitmapFactory.decodeResource(res, resourceID);

                    // Center the bitmap instead of the label text
                    paddingLeft = (mIndexbarWidth - bmp.getWidth()) / 2;

                    // The icon's y is the text baseline minus three quarters of its height, so it
                    // covers roughly the area a letter would.
                    canvas.drawBitmap(bmp, mIndexbarRect.left + paddingLeft, mIndexbarRect.top + mIndexbarMargin + i * sectionHeight + paddingTop - indexPaint.ascent() - ((bmp.getHeight() / 4) * 3), indexPaint);
                }
                else {//Not a resource ID
                    //Draw the letter
                    canvas.drawText(mSections[i], mIndexbarRect.left + paddingLeft, mIndexbarRect.top + mIndexbarMargin + i * sectionHeight + paddingTop - indexPaint.ascent(), indexPaint);
                }
            }
        }
    }

    /**
     * Returns true only for events consumed by the bar, so the host should call this before its
     * own touch handling. A press counts only while the bar is at least partly visible.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (mState != STATE_HIDDEN && contains(ev.getX(), ev.getY())) {
                    mIsIndexing = true;
                    setState(STATE_SHOWN);
                    mCurrentSection = getSectionByPoint(ev.getY());

                    // Assumes a SectionIndexer adapter was set; a null indexer makes this throw.
                    mListView.setSelection(mIndexer.getPositionForSection(mCurrentSection));
                    if(mCanvasView != null){
                        mCanvasView.invalidate();
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsIndexing){
                    // Moves outside the bar are still consumed while indexing but leave the
                    // section unchanged.
                    if (contains(ev.getX(), ev.getY())) {
                        mCurrentSection = getSectionByPoint(ev.getY());
                        mListView.setSelection(mIndexer.getPositionForSection(mCurrentSection));
                        if(mCanvasView != null){
                            mCanvasView.invalidate();
                        }
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Releasing the bar from the shown state starts the delayed fade-out.
                if(mState == STATE_SHOWN){
                    setState(STATE_HIDING);
                }
                if (mIsIndexing){
                    mIsIndexing = false;
                    mCurrentSection = -1;
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mIsIndexing){
                    // A cancel keeps the indexing flag set and jumps to the section under the last
                    // reported point.
                    mCurrentSection = getSectionByPoint(ev.getY());
                    mListView.setSelection(mIndexer.getPositionForSection(mCurrentSection));
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Rebuilds the bar rectangle from the new size, so later draws and hit tests use it instead of
     * the lazy one.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mListViewWidth = w;
        mListViewHeight = h;
        mIndexbarRect = new RectF(w - mIndexbarMargin - mIndexbarWidth, mIndexbarMargin, w - mIndexbarMargin, h - mIndexbarMargin);
        if(mCanvasView != null){
            mCanvasView.invalidate();
        }
    }

    /**
     * From hidden this starts the fade-in. From hiding, re-entering hiding resets alpha to 1 and
     * restarts the 3-second delay.
     */
    public void show() {
        if (mState == STATE_HIDDEN){
            setState(STATE_SHOWING);
        }else if (mState == STATE_HIDING){
            setState(STATE_HIDING);
        }
    }

    public void hide() {
        if (mState == STATE_SHOWN){
            setState(STATE_HIDING);
        }
    }

    /**
     * An adapter that is not a SectionIndexer is ignored and the previous indexer is kept.
     */
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer){
            mIndexer = (SectionIndexer) adapter;
        }
    }

    public void notifyDataSetChanged(){
        if (mIndexer != null) {
            // Every section object must be a String; any other type throws ClassCastException on
            // the cast below.
            Object[] tempArray = mIndexer.getSections();
            String[] stringsArray = new String[tempArray.length];
            for (int i = 0; i < tempArray.length; i++) {
                stringsArray[i] = (String) tempArray[i];
            }
            mSections = stringsArray;
        }
    }

    private void setState(int state) {
        // Values outside 0 to 3 leave the state unchanged.
        if (state < STATE_HIDDEN || state > STATE_HIDING){
            return;
        }

        mState = state;
        switch (mState) {
            case STATE_HIDDEN:
                // Cancel any fade effect
                mHandler.removeMessages(0);
                break;
            case STATE_SHOWING:
                // Start to fade in
                mAlphaRate = 0;
                fade(0);
                break;
            case STATE_SHOWN:
                // Cancel any fade effect
                mHandler.removeMessages(0);
                break;
            case STATE_HIDING:
                // Start to fade out after three seconds
                mAlphaRate = 1;
                fade(HIDING_TIME_MILLIS);
                break;
        }
    }

    private boolean contains(float x, float y) {
        // Determine if the point is in index bar region, which includes the right margin of the bar
        return mIndexbarRect != null && x >= mIndexbarRect.left && y >= mIndexbarRect.top && y <= mIndexbarRect.top + mIndexbarRect.height();
    }

    /**
     * Worked example with top 30, margin 30, height 1800 and 26 sections: y = 200 gives (200 - 60)
     * / 66.9 ≈ 2.09, which is section 2. Points above the inner top map to 0, and points at or
     * below the inner bottom map to the last section.
     */
    private int getSectionByPoint(float y) {
        if (mSections == null || mSections.length == 0){
            return 0;
        }

        if (y < mIndexbarRect.top + mIndexbarMargin){
            return 0;
        }

        if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin){
            return mSections.length - 1;
        }

        return (int) ((y - mIndexbarRect.top - mIndexbarMargin) / ((mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length));
    }

    /**
     * Removing the pending what-0 messages first means only one fade step is ever scheduled. The
     * next one is posted at the current uptime plus the delay.
     */
    private void fade(long delay) {
        if(mCanvasView != null){
            mCanvasView.invalidate();
        }
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }
}
