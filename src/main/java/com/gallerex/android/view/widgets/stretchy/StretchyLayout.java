/*
 * Lays out an upper child that is partly hidden above a lower child, and lets a downward drag or a
 * list overscroll reveal more of the upper child, then animates it back. The first two children
 * come from inflation or addView, and postCreateInit then inserts a background view at index 1 and
 * appends a drop shadow, so four children sit at fixed indices. onSizeChanged computes the resting
 * and fully stretched ratios. Touch or overscroll input moves mStretchCurrentY, updatePhysics
 * turns the drag into mCurrentViewRatio, and onLayout places every child from that ratio.
 * SpringBack animates the ratio back to rest, returns the mode to IDLE, and the listener hears
 * both the stretch ratio and the bounce.
 */
package com.gallerex.android.view.widgets.stretchy;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.utils.DisplayUtils;

public class StretchyLayout extends ViewGroup implements OnListOverScrollListener {

	/**
	 * A drag of this many dp past the touch slop gives a raw stretch ratio of 1; init converts it
	 * to pixels.
	 */
	private static final float FULL_STRETCH_DISTANCE_DP = 250;
	private static final long SPRING_BACK_DURATION = 300;
	private static final int INDEX_TOP_CHILD = 0;
	private static final int INDEX_BACKGROUND = 1;
	private static final int INDEX_BOTTOM_CHILD = 2;
	private static final int INDEX_DROP_SHADOW = 3;
	private static final float MEDIA_VIEW_OPEN_MIN_RATIO = 0.65f;

	private int mUpperViewHeight;
	private int mLowerViewHeight;

	/**
	 * All three ratios are fractions of the layout height given to the visible part of the upper
	 * child: neutral at rest, stretched when the whole upper child shows.
	 */
	private float mNeutralViewRatio = 0;
	private float mStretchedViewRatio = 0;
	private float mCurrentViewRatio = mNeutralViewRatio;
	private float mUpperViewVisibleRatioWhenShrunk = 0.5f;
	public boolean isStretching = false;
	private float mStretchStartY;
	private float mStretchCurrentY;
	private int touchSlop;
	private float lastMotionY;
	private OnStretchLayoutChangeListener mStretchLayoutChangeListener;

	private float mFullStretchDistance;

	private Interpolator mStretchInterpolator = new DecelerateInterpolator();

	private Mode mMode = Mode.IDLE;
	private SpringBack mSpringBack = new SpringBack();
	/**
	 * Holds -1 until the first custom layout pass.
	 */
	private int collapsedUpperViewHeight = -1;
	/**
	 * Guards the custom measure and layout code, which assumes all four children exist at their
	 * fixed indices.
	 */
	private boolean mInitComplete = false;

	private enum Mode {
		/** Nothing is happening */
		IDLE, /** Spring back phase */
		SPRING_BACK, /** Stretch is currently active in response to user's overscroll */
		STRETCH_ACTIVE
	};

	public StretchyLayout(Context context) {
		super(context);
		init();
		setUpperViewVisibleRatioWhenShrunk(0.5f);
	}

	public StretchyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.StretchyLayout);
		// Reads attribute index 0 of the StretchyLayout styleable, defaulting to half of the upper
		// child visible at rest.
		float upperViewVisibileRatio = a.getFloat(0, 0.5f);
		setUpperViewVisibleRatioWhenShrunk(upperViewVisibileRatio);
		a.recycle();
		init();
	}

	public void setOnMaxOverScrollListener(
			OnStretchLayoutChangeListener listener) {
		mStretchLayoutChangeListener = listener;
	}

	private void init() {
		mFullStretchDistance = DisplayUtils.dipToPixelsExact(FULL_STRETCH_DISTANCE_DP);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);
		lastMotionY = 0;
		setBackgroundDrawable(null);
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		super.addView(child, index, params);
		// Covers children added in code once the second one arrives. The addView calls inside
		// postCreateInit re-enter here, but the flag is already set by then.
		if (!mInitComplete && getChildCount() == 2) {
			postCreateInit();
		}
	}

	private void postCreateInit() {
		if (!mInitComplete) {
			// Set before the addView calls below, so the re-entrant addView cannot run this setup
			// a second time.
			mInitComplete = true;
			// Depth-first search from this layout; only the first matching overscrollable gets
			// this as its listener.
			attachOverScrollListener(StretchyLayout.this, false);
			ImageView dropShadow = new ImageView(getContext());
			dropShadow.setImageResource(R.drawable.drop_shadow);

			final View backgroundView = new View(getContext());
			backgroundView.setBackgroundColor(AppModel.backgroundColor);
			// Inserting at 1 pushes the second original child to INDEX_BOTTOM_CHILD; the shadow is
			// appended last at INDEX_DROP_SHADOW.
			addView(backgroundView, INDEX_BACKGROUND);
			addView(dropShadow, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The flag in postCreateInit makes this a no-op if addView already ran the setup.
		postCreateInit();
	}

	public void attachOverscrollablesInHierarchy(View root,
			boolean allowMoreThanOneOverscrollable) {
		attachOverScrollListener(root, allowMoreThanOneOverscrollable);
	}

	private boolean attachOverScrollListener(View view,
			boolean allowMoreThanOneListener) {
		if (view instanceof IOverscrollable) {
			// The view must touch the left edge of its own parent or have its right edge equal to
			// this layout's width.
			if (view.getLeft() == 0 || view.getRight() == this.getWidth()) {
				((IOverscrollable) view).setOverScrollListener(this);
				if (allowMoreThanOneListener == false) {
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			final int numChildren = viewGroup.getChildCount();
			for (int n = 0; n < numChildren; n++) {
				boolean attached = attachOverScrollListener(
						viewGroup.getChildAt(n), allowMoreThanOneListener);
				if (!allowMoreThanOneListener && attached) {
					// Only one overscrollable view gets the listener
					return true;
				}
			}
		}
		return false;
	}

	private void setUpperViewVisibleRatioWhenShrunk(float upperViewRatio) {
		mUpperViewVisibleRatioWhenShrunk = upperViewRatio;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mInitComplete) {
			View dropShadow = getChildAt(INDEX_DROP_SHADOW);
			// Measured at full width so onLayout can use its natural height.
			dropShadow.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			// A zero height is skipped because initPhysics divides by it.
			if (h > 0) {
				initPhysics(w, h);
			}
		}
	}

	/**
	 * Example: with h=1000, an upper child measured at 400 and a shrunk ratio of 0.5, neutral =
	 * 200/1000 = 0.2, lower height = 800, stretched = 0.4.
	 */
	private void initPhysics(int w, int h) {
		final float height = h;
		measureChild(getChildAt(INDEX_TOP_CHILD),
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));

		mUpperViewHeight = getChildAt(INDEX_TOP_CHILD).getMeasuredHeight();
		mNeutralViewRatio = mUpperViewVisibleRatioWhenShrunk
				* mUpperViewHeight / height;
		mLowerViewHeight = (int) (height - mUpperViewVisibleRatioWhenShrunk
				* mUpperViewHeight);
		mStretchedViewRatio = mUpperViewHeight / height;
		mCurrentViewRatio = mNeutralViewRatio;
		isStretching = false;

		// Posted so the new ratios cause a fresh layout after the current size-change pass.
		this.post(new Runnable() {
			public void run() {
				invalidate();
				requestLayout();
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only records where the gesture starts; returning false never steals events from the
		// children.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startStretching(ev.getY());
		}
		return false;
	}

	/**
	 * A negative deltaY (pulling past the top) raises mStretchCurrentY and stretches the layout,
	 * while a positive one also scrolls the list to its end. The spring back starts once the
	 * overscroll ends.
	 */
	public void onOverScrolled(ListView listView, int deltaY, boolean overscroll) {
		mStretchCurrentY -= deltaY;
		updatePhysics();
		if (deltaY > 0) {
			listView.smoothScrollToPosition(listView.getCount());
		}
		if (!overscroll) {
			springBack();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = event.getY();
			startStretching(event.getY());
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			springBack();
			break;

		case MotionEvent.ACTION_MOVE:
			// Zero means unset; springBack clears it.
			if (lastMotionY == 0) {
				lastMotionY = event.getY();
			}
			mStretchCurrentY = event.getY();
			// Updates happen only after the finger moves more than touchSlop from the last
			// accepted point, and that point then advances.
			if (mMode == Mode.STRETCH_ACTIVE
					&& checkIfStretching(mStretchCurrentY)) {
				// The start follows the finger upward, so a later downward drag is measured from
				// the highest point reached.
				if (mStretchCurrentY < mStretchStartY) {
					mStretchStartY = mStretchCurrentY;
				}
				updatePhysics();
			}
			break;
		default:
			return false;
		}
		return true;
	}

	private boolean checkIfStretching(float y) {
		final int yDiff = (int) Math.abs(y - lastMotionY);
		final boolean stretching = yDiff > touchSlop;
		if (stretching) {
			lastMotionY = y;
		}
		return stretching;
	}

	private void startStretching(float startY) {
		mMode = Mode.STRETCH_ACTIVE;
		this.mStretchStartY = startY;
		this.mStretchCurrentY = startY;
	}

	public void springBack() {
		lastMotionY = 0;
		mMode = Mode.SPRING_BACK;
		mSpringBack.start(mCurrentViewRatio, mNeutralViewRatio,
				SPRING_BACK_DURATION);
		// Here the slop is not subtracted. The bounce flag is true past 75% of the full distance,
		// which is 187.5 dp.
		final float distStretched = mStretchCurrentY - mStretchStartY;
		final float ratioStretched = distStretched / mFullStretchDistance;
		if (mStretchLayoutChangeListener != null) {
			mStretchLayoutChangeListener
					.onBounceBack(ratioStretched > 0.75f);
		}
	}

	private void updatePhysics() {
		// Example with a 500 px full distance and a slop of 16: a 266 px drag gives 250, raw ratio
		// 0.5, and DecelerateInterpolator gives 1-(1-0.5)^2 = 0.75. With neutral 0.2 and stretched
		// 0.4, the ratio becomes 0.35. Upward drags are clamped to half the upper height.
		float distStretched = mStretchCurrentY - mStretchStartY - touchSlop;
		if (distStretched < -mUpperViewHeight / 2) {
			distStretched = -mUpperViewHeight / 2;
		}
		float ratioStretched = distStretched / mFullStretchDistance;
		if (ratioStretched > 1.0f) {
			ratioStretched = 1.0f;
		}
		if (mStretchLayoutChangeListener != null) {
			mStretchLayoutChangeListener.onLayoutStretched(ratioStretched);
		}
		ratioStretched = mStretchInterpolator.getInterpolation(ratioStretched);
		// The listener already got the raw ratio. Small upward shrinks are applied, but once the
		// interpolated value drops below -0.15 the layout stays put (t=-0.1 gives 1-1.21 = -0.21).
		if (!(ratioStretched < -0.15)) {
			isStretching = true;
			mCurrentViewRatio = (mNeutralViewRatio + (mStretchedViewRatio - mNeutralViewRatio) * ratioStretched);
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mInitComplete) {
			final int h = b - t;
			final int w = r - l;
			// Example: with an upper child of 400 and 200 visible, the child is shifted up by 100
			// and spans -100..300, so its middle shows. The background covers 200..302, masking
			// the part of the upper child that sticks out below the seam. The lower child and the
			// shadow start at 200 and draw over the upper child because their indices are higher.
			final int upperViewHeight = (int) (mCurrentViewRatio * h);
			final int upperViewMatchHeight = (mUpperViewHeight - upperViewHeight) / 2;
			collapsedUpperViewHeight = upperViewHeight;
			getChildAt(INDEX_TOP_CHILD).layout(0,
					-upperViewMatchHeight, w,
					-upperViewMatchHeight + mUpperViewHeight);
			getChildAt(INDEX_BACKGROUND).layout(0, upperViewHeight, w,
					upperViewHeight + upperViewMatchHeight + 2);
			getChildAt(INDEX_BOTTOM_CHILD).layout(0, upperViewHeight, w,
					h);
			View dropShadow = getChildAt(INDEX_DROP_SHADOW);
			dropShadow.layout(
					0,
					upperViewHeight,
					w,
					upperViewHeight
							+ dropShadow.getMeasuredHeight());
		}
	}

	/**
	 * The bottom child may take at most mLowerViewHeight, the space left at the resting ratio.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mInitComplete) {
			final int w = MeasureSpec.getSize(widthMeasureSpec);
			final int h = MeasureSpec.getSize(heightMeasureSpec);
			// Measure the top child to find out required size
			measureChild(getChildAt(INDEX_TOP_CHILD),
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
			// Make sure the bottom child is measured for the spec we just
			// determined
			measureChild(getChildAt(INDEX_BOTTOM_CHILD),
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mLowerViewHeight,
							MeasureSpec.AT_MOST));
			setMeasuredDimension(w, h);

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Animates mCurrentViewRatio from a start value to an end value by reposting itself each frame
	 * until the duration passes.
	 */
	private class SpringBack implements Runnable {
		private long mStartTimeMillis;
		private Interpolator mInterpolator = new DecelerateInterpolator();
		private long mEndTimeMillis;
		private float mStartValue;
		private float mEndValue;
		private long mDuration;

		public SpringBack() {
		}

		public void start(float startValue, float endValue, long duration) {
			// Drops any frame still queued, so a restart never runs two animation chains at once.
			removeCallbacks(this);
			mStartTimeMillis = AnimationUtils.currentAnimationTimeMillis();
			mEndTimeMillis = mStartTimeMillis + duration;
			mStartValue = startValue;
			mEndValue = endValue;
			mDuration = duration;
			isStretching = false;
			post(this);
		}

		public void run() {
			long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
			// The final frame snaps to the neutral ratio and ends the chain without reposting.
			if (currentTimeMillis >= mEndTimeMillis) {
				mCurrentViewRatio = mNeutralViewRatio;
				mMode = Mode.IDLE;
			} else {
				long dt = currentTimeMillis - mStartTimeMillis;
				float t = dt / (float) (mDuration);
				mCurrentViewRatio = (mStartValue + (mEndValue - mStartValue)
						* mInterpolator.getInterpolation(t));
				post(this);
			}
			invalidate();
			requestLayout();
		}
	};

	/**
	 * Visible height of the upper child from the last layout pass.
	 */
	public int getCollapsedUpperViewHeight() {
		return collapsedUpperViewHeight;
	}

}
