/*
 * No-op base for SwipeContactsListViewListener: every callback does nothing and onChangeSwipeMode
 * returns -1, so a subclass overrides only the events it handles.
 */
package com.gallerex.android.view.widgets.SwipeContactsListView;

import android.view.View;

/**
 * Listener that ignores every callback; subclasses override the ones they need.
 */
public abstract class BaseSwipeContactsListViewListener implements SwipeContactsListViewListener {

    @Override
    public void onListChanged() {
    }

    /**
     * -1: the list's own swipe mode.
     */
    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }

    /**
     * SwipeContactsListView calls this on a tap on a closed row's front view, before the list's
     * own item click.
     */
    @Override
    public void onClickFrontViewView(int position, View swipeView) {
    }

    /**
     * SwipeContactsListView calls this on every touch down on a content row, before it decides
     * between a swipe and a scroll.
     */
    @Override
    public void onTouchFrontViewView(int position, View swipeView) {
    }

    /**
     * SwipeContactsListView always passes 0 as action, and passes the direction of the first drag
     * past the slop as right.
     */
    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
    }

    @Override
    public void onSwipedChatContent(boolean swiped) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    /**
     * SwipeContactsListView passes the row's adapter position as viewId and the unclamped x,
     * including moves it does not draw. isBlock is true for frames of an animation and false for
     * finger drags.
     */
    @Override
    public void onMoveView(int viewId, float offsetX, View view, boolean isBlock) {
    }

    @Override
    public void onViewPositionChanged(int position, View view) {
    }

    @Override
    public void onClickBackView(int position) {
    }
}
