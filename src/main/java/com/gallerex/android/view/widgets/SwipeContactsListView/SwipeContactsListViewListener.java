/*
 * Callbacks a swipeable list reports to: swipe open and close with direction, taps and touches on
 * front views, clicks on back views, dismissal of an array of positions, reaching either end of
 * the list, multi-choice start, change and end, and view movement. For each position,
 * onChangeSwipeMode returns an int mode.
 */
package com.gallerex.android.view.widgets.SwipeContactsListView;

import android.view.View;

public interface SwipeContactsListViewListener {
    void onListChanged();
    int onChangeSwipeMode(int position);
    void onClickFrontViewView(int position, View swipeView);
    void onTouchFrontViewView(int position, View swipeView);
    void onStartOpen(int position, int action, boolean right);
    void onStartClose(int position, boolean right);
    void onClosed(int position, boolean fromRight);
    void onOpened(int position, boolean toRight);
    void onDismiss(int[] reverseSortedPositions);
    void onFirstListItem();
    void onLastListItem();
    void onSwipedChatContent(boolean swiped);
    void onChoiceStarted();
    void onChoiceEnded();
    void onChoiceChanged(int position, boolean selected);
    void onMoveView(int viewId, float offsetX, View view, boolean isBlock);
    void onViewPositionChanged(int position, View view);
    void onClickBackView(int position);
}
