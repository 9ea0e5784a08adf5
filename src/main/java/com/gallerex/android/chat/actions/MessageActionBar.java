/*
 * A horizontal strip of image buttons, one per action ID, whose icons come from the current theme.
 * Clicking a button asks the container to hide the bar with animation, then passes the action ID
 * to the handler and logs anything it throws. The button layout params and drawable IDs are static
 * and shared by every bar; the first constructor fills them, and again after resetStaticState. On
 * the first measure a fixed-width spacer is appended after the buttons added so far. Each button's
 * view ID encodes its action ID, which is how setActionEnabled finds it.
 */
package com.gallerex.android.chat.actions;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.view.widgets.ImageButton;
import com.gallerex.android.view.widgets.ViewSpacer;

public class MessageActionBar extends LinearLayout
{
	private static final String TAG = "MessageActionBar";
	/**
	 * A button's view ID is this base plus its action ID, e.g. FORWARD (2) gets 502.
	 */
	private static final int BUTTON_ID_BASE = 500;
	
	/**
	 * Index i must hold the theme attribute for action i in Actions; the array length also bounds
	 * the valid action IDs.
	 */
	private static int[] BUTTON_DRAWABLE_ATTRS = {
					R.attr.actionShareDrawable,
					R.attr.actionFullScreenDrawable,
					R.attr.actionForwardDrawable,
					R.attr.actionDeleteDrawable,
					R.attr.actionFacebookDrawable,
					R.attr.actionOpenInBrowserDrawable
	};
	
	/**
	 * Drawable resource IDs indexed by action ID, filled in the same block as
	 * BUTTON_LAYOUT_PARAMS.
	 */
	private static int[] mButtonDrawableResIds = new int[BUTTON_DRAWABLE_ATTRS.length];
	
	/**
	 * Null means theme resources are not resolved yet, which makes the next constructor load them.
	 */
	private static LinearLayout.LayoutParams BUTTON_LAYOUT_PARAMS = null;
	private static LinearLayout.LayoutParams PLACE_HOLDER_LAYOUT_PARAMS = 
			new LinearLayout.LayoutParams(DisplayUtils.dipToPixels(50), ViewGroup.LayoutParams.MATCH_PARENT);
	public static final RelativeLayout.LayoutParams ACTION_BAR_LAYOUT_PARAMS = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	static
	{
		// Pins a bar using these params to the top of its RelativeLayout parent.
		ACTION_BAR_LAYOUT_PARAMS.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	}
	
	private IActionBarContainer mParent;
	
	/**
	 * Set by the first onMeasure so the spacer is added once per bar.
	 */
	private boolean mInitializationFinalized = false;
	
	public static class Actions
	{
		public static final int SHARE = 0;
		public static final int FULL_SCREEN = 1;
		public static final int FORWARD = 2;
		public static final int DELETE = 3;
		public static final int FACEBOOK = 4;
		public static final int OPEN_IN_BROWSER = 5;
	}
	
	public MessageActionBar(IActionBarContainer parent, Context context)
	{
		super(context);
		
		// Rejected here because every click listener calls mParent.
		if (parent == null)
		{
			throw new IllegalArgumentException("null parent");
		}
		
		mParent = parent;
		
		// Only the first bar resolves the theme, so later bars reuse its size and drawables even
		// if their context's theme differs.
		if (BUTTON_LAYOUT_PARAMS == null)
		{
			int buttonSize = context.getResources().getDimensionPixelSize(R.dimen.action_button_size);
			// Width 0 with weight 1 splits the row equally among the buttons.
			BUTTON_LAYOUT_PARAMS = new LinearLayout.LayoutParams(0, buttonSize);
			BUTTON_LAYOUT_PARAMS.weight = 1.0f;
			
			TypedArray ta = context.getTheme().obtainStyledAttributes(BUTTON_DRAWABLE_ATTRS);
			int resId = -1;
			for (int i = 0; i < BUTTON_DRAWABLE_ATTRS.length; i++)
			{
				// The -1 default detects an attribute the theme does not set; construction then
				// fails instead of showing a button without an icon.
				resId = ta.getResourceId(i, -1);
				if (resId == -1)
				{
					throw new IllegalStateException("Missing actionBar resource in theme");
				}
				mButtonDrawableResIds[i] = resId;
			}
			ta.recycle();
		}
		
		
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(AppModel.backgroundColor);
	}
	
	/**
	 * Reset state of static objects in this class. Should be called from main activity's onDestroy
	 */
	public static void resetStaticState()
	{
		// The next constructor then re-reads both the button size and the drawables, since they
		// load together.
		BUTTON_LAYOUT_PARAMS = null;
	}
	
	/** 
  	 * Add an action
	 * @param actionId Action ID
	 */
	public void addAction(final int actionId, final IMessageActionHandler actionHandler)
	{
		addAction(actionId, -1, actionHandler);
	}
	
	/**
	 * Index -1 appends; otherwise it is the position among the existing children. IDs outside 0..5
	 * throw.
	 */
	public void addAction(final int actionId, int index, final IMessageActionHandler actionHandler)
	{
		if (actionId < 0 || actionId >= BUTTON_DRAWABLE_ATTRS.length)
		{
			throw new IllegalArgumentException("actionId is out of range");
		}
		
		final ImageButton button = new ImageButton(getContext());
		button.setId(BUTTON_ID_BASE + actionId);
		button.setImageResource(mButtonDrawableResIds[actionId]);
		// With no handler the button is still shown but does nothing when clicked.
		if (actionHandler != null)
		{
			button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The bar hides before the handler runs, so it hides even if the handler
					// throws; the handler's return value is ignored.
					mParent.hideActionBar(true);
					try
					{
						actionHandler.onMessageActionClicked(actionId);
					}
					catch (Throwable t)
					{
						Logger.e(TAG, t);
					}
				}
			});
		}
		
		// Every button shares the same LayoutParams instance.
		addView(button, index, BUTTON_LAYOUT_PARAMS);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (!mInitializationFinalized)
		{
			// Buttons added before the first measure sit left of the spacer; ones appended later
			// with index -1 go after it.
			mInitializationFinalized = true;
			addView(new ViewSpacer(getContext()), PLACE_HOLDER_LAYOUT_PARAMS);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Enable or disable an action button
	 * @param actionId Action ID
	 * @param enabled
	 */
	public void setActionEnabled(int actionId, boolean enabled)
	{
		// If this action was never added, findViewById returns null and this throws
		// NullPointerException.
		findViewById(actionId + BUTTON_ID_BASE).setEnabled(enabled);
	}
}
