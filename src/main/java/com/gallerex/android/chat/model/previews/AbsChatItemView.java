/*
 * Base chat row that, after its children draw, paints a thin vertical strip in the color of the
 * message's channel. The strip sits on the right edge for the user's own messages and on the left
 * for others. Subclasses can shorten it through the start and end height hooks, and they can reuse
 * the forward action, which opens the forward screen for the bound message.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.Logger;

public abstract class AbsChatItemView<T extends AbsChatItemModel> extends AbstractRelativeLayoutPreviewView<T> {

    /**
     * One Paint is shared by every row; its color is set just before each draw, so the last row's
     * color never leaks into the next.
     */
    private static Paint sColorPaint = new Paint();
    private static final int sColorIndicatorWidth = DisplayUtils.dipToPixels(3.5f);

    static {
        sColorPaint.setStyle(Paint.Style.FILL);
    }

    public AbsChatItemView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundDrawable(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn unless the model, its message and the message's channel are all
        // present.
        if (mModel != null) {
            MessageDescriptor message = mModel.getMessage();
            if (message != null) {
                MessageChannel channel = message.getMessageChannel();
                if (channel != null) {
                    boolean isMe = message.isMe();
                    Paint paint = sColorPaint;
                    paint.setColor(channel.getUiColor());
                    // With a 10-pixel strip on a 1080-pixel row, own messages get x 1070–1080 and
                    // others x 0–10.
                    int left = isMe ? getWidth() - sColorIndicatorWidth : 0;
                    canvas.drawRect(left, getColorBarStartHeight(), left + sColorIndicatorWidth, getColorBarEndHeight(), paint);
                }
            }
        }
    }

    protected int getColorBarStartHeight() {
        return 0;
    }

    protected int getColorBarEndHeight() {
        return getHeight();
    }

    protected void onActionForward() {
        if (mModel == null) {
            Logger.e(this.getClass().getName(), "Cannot forward a null message");
        } else {
            // The model itself is cast to MessageDescriptor, so this works only for rows whose
            // model is a message.
            getContext().startActivity(IntentUtils.getForwardMessageIntent(getContext(), (MessageDescriptor) mModel));
        }
    }

}
