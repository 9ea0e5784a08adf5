/*
 * Small view that draws a failure icon for the user's own messages whose delivery failed, and
 * collapses to nothing otherwise. The failure bitmap is decoded once and shared by all instances
 * through a static field. setMessage picks the bitmap and visibility from the message's status.
 * onMeasure sizes the view to that bitmap, and onDraw paints it at the top-left corner.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;

public class MessageDeliveryFailureView extends View
{
    private static final String TAG = "MessageDeliveryStatusView";

    private static Bitmap sSentBitmap = null;
    private static Bitmap sDeliveredBitmap = null;
    private static Bitmap sSendingBitmap = null;
    private static Bitmap sSendFailedBitmap = null;

    private MessageDescriptor.MessageDeliveryStatus mStatus;
    private Bitmap mCurrentStateBitmap = null;
    private String mCurrentStateText = null;
    private Paint mCurrentStatePaint = new Paint();

    private MessageDescriptor mMessage = null;
    private Animation mAnimation = null;

    public MessageDeliveryFailureView(Context context)
    {
        super(context);
        init(context);
    }

    public MessageDeliveryFailureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {

        // Decoded only while the shared bitmap is still null. If decoding runs out of memory, the
        // error is logged and the field stays null, so the next instance tries again, and a failed
        // message then draws nothing and measures 0 by 0.
        if (sSendFailedBitmap == null)
        {
            try
            {
                // Bitmap that is displayed when sending a message failed
                sSendFailedBitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.failed_button);
            } catch (OutOfMemoryError err)
            {
                Logger.e(TAG, err);
            }
        }

    }

    /**
     * A null message, or one not sent by the user, leaves the view exactly as it was.
     */
    public void setMessage(MessageDescriptor message)
    {
        // No need to show the status for messages from other people.
        if (message != null && message.isMe())
        {
            MessageDescriptor.MessageDeliveryStatus status = message.getDeliveryStatus();

            if (!message.equals(mMessage))
            {
                mMessage = message;
                mStatus = status;
            } else if (mStatus.equals(status))
            {
                // Nothing new to report.
            }

            // Clear any previous animation.
            if (mAnimation != null)
            {
                clearAnimation();
                mAnimation = null;
            }


            // Restores full opacity before choosing what to draw.
            mCurrentStatePaint.setAlpha(255);

            setVisibility(View.VISIBLE);

            // Only SEND_FAILED shows a bitmap. Every other status clears the bitmap and hides the
            // view with GONE, so onMeasure then reports 0 by 0.
            switch (status)
            {
                case SEND_FAILED:
                    mCurrentStateBitmap = sSendFailedBitmap;
                    mCurrentStateText = "failed";
                    break;

                default:
                    mCurrentStateBitmap = null;
                    setVisibility(View.GONE);
                    break;
            }

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mCurrentStateBitmap != null)
        {
            canvas.drawBitmap(mCurrentStateBitmap, 0, 0, mCurrentStatePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size is the bitmap's own size, whatever the parent's specs: a 48 by 48
        // bitmap gives 48 by 48.
        if (mCurrentStateBitmap != null)
        {
            int width = mCurrentStateBitmap.getWidth();
            int height = mCurrentStateBitmap.getHeight();

            setMeasuredDimension(width, height);
        } else
        {
            setMeasuredDimension(0, 0);
        }
    }
}
