/*
 * Row that shows the delivery state of the user's own message as an icon followed by a short text,
 * right aligned. setMessage ignores other people's messages, and for the same message it accepts
 * only statuses further along the enum. It then loads the icon: the sending spinner is decoded
 * synchronously and cached statically, while other icons are loaded asynchronously and applied,
 * with their text, in the load callback. onMeasure sizes the row from the current bitmap and the
 * text height.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.simplifiers.SimpleTarget;
import com.squareup.picasso.Picasso;

public class MessageDeliveryStatusView extends LinearLayout
{
    private static final String TAG = "MessageDeliveryStatusView";

    private static Bitmap sSentBitmap = null;
    private static Bitmap sDeliveredBitmap = null;
    private static Bitmap sSendingBitmap = null;
    private static Bitmap sSendFailedBitmap = null;
    private static Bitmap sReadBitmap = null;

    private String mCurrentStateText = null;

    private MessageDescriptor.MessageDeliveryStatus mStatus;
    private Bitmap mCurrentStateBitmap = null;
    private Resources mResources;

    private MessageDescriptor mMessage = null;
    private Animation mAnimation = null;
    /**
     * Kept for reading the display width in onMeasure.
     */
    private Context sContext = null;

    private ImageView mStatusImage;
    private TextView mStatusText;
    private SimpleTarget imageTarget;

    public MessageDeliveryStatusView(Context context)
    {
        super(context);
        init(context);
    }

    public MessageDeliveryStatusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds the children in code. The LinearLayout's default horizontal orientation puts the icon
     * before the text, and there is 15 px of right padding.
     */
    private void init(Context context)
    {
        sContext = context;

        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 15, 0);

        // Add image view for the state icon.
        mStatusImage = new ImageView(getContext());
        this.addView(mStatusImage);

        // Add text view for the state message.
        mStatusText = new TextView(getContext());
        mStatusText.setTextColor(getResources().getColor(R.color.message_delivery_status_text));
        // The size is in scaled pixels.
        mStatusText.setTextSize(10f);
        mStatusText.setGravity(Gravity.CENTER_VERTICAL);
        mStatusText.setPadding(2, 0, 0, 0);
        this.addView(mStatusText);

        mResources = context.getResources();
    }

    public void setMessage(MessageDescriptor message)
    {

        // No need to show the status for messages from other people.
        if (message == null || !message.isMe())
        {
            setVisibility(View.INVISIBLE);
            return;
        }

        MessageDescriptor.MessageDeliveryStatus status = message.getDeliveryStatus();

        if (status == null) return;

        // A different message always takes the new status. For the same message, a status whose
        // ordinal is not greater than the stored one returns early: with a stored ordinal of 2, an
        // incoming 1 or 2 is dropped and a 3 goes on.
        if (!message.equals(mMessage))
        {
            mMessage = message;
        } else if (mStatus != null && status.ordinal() <= mStatus.ordinal())
        {
            // Nothing new to report.
            return;
        }

        mStatus = status;

        // Clear any previous animation.
        if (mAnimation != null)
        {
            mStatusImage.clearAnimation();
            mAnimation = null;
        }

        // Reset on every update because SEND_FAILED switches to the failure color, which would
        // otherwise stay for later states.
        mStatusText.setTextColor(getResources().getColor(R.color.message_delivery_status_text));
        setVisibility(View.VISIBLE);

        // The value -1 means no icon needs loading.
        int iconID = -1;
        switch (status)
        {
            // The sending state is applied immediately: the bitmap is decoded once and shared, the
            // spinner animation starts, and the text is set in the branch below.
            case NOT_SENT:
                if (sSendingBitmap == null)
                {
                    sSendingBitmap = BitmapFactory
                            .decodeResource(mResources, R.drawable.ic_status_sending);
                }
                mCurrentStateBitmap = sSendingBitmap;
                mCurrentStateText = getResources().getString(R.string.sending_message_state);
                // Animate the spin.
                mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin);
                mStatusImage.startAnimation(mAnimation);
                mStatusImage.setImageBitmap(mCurrentStateBitmap);
                break;

            case SENT:
                mCurrentStateBitmap = null;
                iconID = R.drawable.sent;
                mCurrentStateText = getResources().getString(R.string.message_sent_state);
                break;

            case SEND_FAILED:
                mCurrentStateBitmap = null;
                iconID = R.drawable.failed_icon;
                mCurrentStateText = getResources().getString(R.string.message_sending_failed_state);
                mStatusText.setTextColor(
                        getResources().getColor(R.color.message_delivery_failed_status_text));
                break;

            case DELIVERED:
                mCurrentStateBitmap = null;
                iconID = R.drawable.delivered;
                mCurrentStateText = getResources().getString(R.string.message_delivered_state);
                setVisibility(View.VISIBLE);
                break;

            case READ:
                mCurrentStateBitmap = null;
                iconID = R.drawable.ic_read;
                mCurrentStateText = getResources().getString(R.string.message_read_state);
                break;

            default:
                mCurrentStateBitmap = null;
        }

        // For icon states, the text and bitmap change only when the load callback fires. Until
        // then the previous text stays, and with the bitmap null the row measures 0 by 0.
        if (iconID != -1)
        {
            // The target is stored in a field so it stays referenced while the load is pending.
            imageTarget = new SimpleTarget()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    mCurrentStateBitmap = bitmap;
                    mStatusImage.setImageBitmap(mCurrentStateBitmap);
                    mStatusText.setText(mCurrentStateText);
                    invalidate();
                }
            };

            InviPicasso.get().load(iconID).into(imageTarget);
        } else
        {
            mStatusText.setText(mCurrentStateText);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width fills the display. The height is the larger of the icon and the text: a 30 px
        // icon with one 16 px line gives 30, and two lines give 32.
        if (mCurrentStateBitmap != null)
        {
            int width = sContext.getResources().getDisplayMetrics().widthPixels;
            int height_in_pixels = mStatusText.getLineCount() * mStatusText.getLineHeight();
            int height = mCurrentStateBitmap.getHeight();

            if (height >= height_in_pixels)
            {
                setMeasuredDimension(width, height);
            } else
            {
                setMeasuredDimension(width, height_in_pixels);
            }
        } else
        {
            setMeasuredDimension(0, 0);
        }
    }
}
