package com.gallerex.android.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.gallerex.android.model.AppModel;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.animation.PaintAlphaAnimation;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.utils.simplifiers.SimpleAnimationListener;

/**
 * Draws a bitmap scaled to the view's width and cropped to its vertical center. It supports an
 * optional cross-fade, corner overlays, a left gradient and rounded corners, and fills the
 * destination rect with a solid color while no bitmap is set.
 */
public class BannerImage extends View implements ImageLoader.IBitmapContainer {
	
	private Bitmap mBitmap;
	private String mBitmapId;
	private Bitmap mCrossFadeBitmap = null;
	private Rect mCrossFadeSrcRect;
	private Overlay[] mOverlays = null;
	
	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;
	private float mCalculatedBitmapHeight;
	
	// Rects used to draw the bitmap.
	private Rect mSrcRect = new Rect();	
	private RectF mDstRect = new RectF();
	private Paint mBitmapPaint = new Paint();
	private Paint mCrossFadeBitmapPaint = null;
	private Paint mBackgroundColorPaint = new Paint();
	private Paint mGradientPaint = new Paint();

	private int mOriginalHeight = -1;
	
	// layout fields
	private boolean mIsExpanded = false;
	private boolean mDrawingDimensionsDirty = true;
	private int mPaddingBottom = 0;
	private int mPaddingTop = 0;
	private int mPaddingLeft = 0;
	private int mPaddingRight = 0;
	private float mBitmapAlpha = 1;
	// This bit is set if we want the gradient overlay
	private boolean mIsGradientOverlayEnabled = false;
	
	private boolean mIsRoundedCorners = false;
	
	// True if a fade transition should be used for a new bitmap. Note that if
	// the old bitmap is null there is not transition anyway so the words fade-in 
	// or fade out really don't apply then.
	private boolean mCrossFadeEnabled = false;
	
	// Alpha transition time for image fade
	private static final int ALPHA_ANIMATION_TIME = 250;
	
	public BannerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaddingBottom = getPaddingBottom();
		mPaddingTop = getPaddingTop();
		mPaddingRight = getPaddingRight();
		mPaddingLeft = getPaddingLeft();
		// The default background is dropped; the placeholder color is painted in onDraw through
		// mBackgroundColorPaint instead.
		setBackgroundDrawable(null); // don't use the default background!
		
		setBackgroundColor(AppModel.imagePlaceholderColor);
	}

	/**
	 * Sets whether cross-fading is smoothed. The default is 
	 * false. 
	 *  
	 * @param crossFadeEnabled
	 */
	public void setCrossFadeEnabled(boolean crossFadeEnabled) {		
		
		mCrossFadeEnabled = crossFadeEnabled;
		
		// The cross-fade paint and source rect exist only while cross-fading is enabled; disabling
		// it releases both.
		if (crossFadeEnabled) {
			mCrossFadeBitmapPaint = new Paint();
			mCrossFadeBitmapPaint.setAlpha(255);
			mCrossFadeSrcRect = new Rect();
		} else {
			mCrossFadeBitmapPaint = null;
			mCrossFadeSrcRect = null;
			mBitmapPaint.setXfermode(null);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		
		// Setting a color also clears the bitmap, but only when cross-fade is off. With cross-fade
		// on, the call is ignored and the current image stays.
		if (!mCrossFadeEnabled) {
			mBitmap = null;
			mBackgroundColorPaint.setColor(color);
			invalidate();
		}
	}
	
	/**
	 * Turn the gradient overlay on/off. Default is off.
	 * 
	 * @param gradientOverlayEnabled
	 */
	public void setGradientOverlayEnabled(boolean gradientOverlayEnabled) {
		mIsGradientOverlayEnabled = gradientOverlayEnabled;
		invalidate();
	}
	
	/**
	 * Turn rounded corners on/off. Default is off.
	 * 
	 * @param roundedCorners
	 */
	public void setRoundedCorners(boolean roundedCorners) {
		mIsRoundedCorners = roundedCorners;				
		invalidate();
	}
	
	
	/**
	 * Applies an image overlay to this image. Useful for custom badges and modal image-hiding.
	 * 
	 * @param bitmap
	 * @param location Overlay.CENTER || Overlay.TOP_LEFT, etc
	 */
	public void setOverlay(Bitmap bitmap, int location) {		
		if (mOverlays == null) {
			// Overlays are indexed by their location constant, so there is at most one per
			// location and a later call replaces it. location must be 0 to BOTTOM_RIGHT, or the
			// store throws.
			mOverlays = new Overlay[Overlay.BOTTOM_RIGHT + 1];
		}
		
		mOverlays[location] = new Overlay(bitmap, location);
		invalidate();
	}
	
	/**
	 * Sets the alpha level for the image.
	 * @param alpha
	 */
	public void setBitmapAlpha(float alpha) {
		if (alpha < 0 || alpha > 1) {
			throw new IllegalArgumentException("Alpha must be between 0 - 1");
		}
		// The fraction is kept so later fade animations end at it. Example: 0.5 gives paint alpha
		// 127.
		mBitmapAlpha = (float)alpha;
		mBitmapPaint.setAlpha((int)(255 * alpha));
		invalidate();
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap, boolean isAnimated) {
		// Setting the same bitmap again does nothing. With cross-fade on, null is ignored so the
		// old image stays visible.
		if (bitmap != mBitmap && !(mCrossFadeEnabled && bitmap == null)) {						

			// A fade runs only when an existing bitmap is replaced; the first bitmap appears at
			// once.
			if (bitmap != null && mBitmap != null) {
				if (mCrossFadeEnabled) {
					// The old bitmap keeps its previous crop and is drawn underneath until the
					// fade ends.
					mCrossFadeBitmap = mBitmap;
					mBitmap = bitmap;					
					mCrossFadeSrcRect.set(mSrcRect);
					
					// fade the new bitmap in over the old one
					mBitmapPaint.setAlpha(0);
					PaintAlphaAnimation alphaChangeAnimation = new PaintAlphaAnimation(this, mBitmapPaint, 0, mBitmapAlpha, ALPHA_ANIMATION_TIME);		
					alphaChangeAnimation.setAnimationListener(new SimpleAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							mCrossFadeBitmap = null;
						}
					});
					startAnimation(alphaChangeAnimation);	
				} else if (isAnimated) {
					mBitmapPaint.setAlpha(0);
					
					PaintAlphaAnimation alphaChangeAnimation = new PaintAlphaAnimation(this, mBitmapPaint, 0, mBitmapAlpha, ALPHA_ANIMATION_TIME);		
					startAnimation(alphaChangeAnimation);			
				} 
			}
			
			mBitmap = bitmap;
			// The new bitmap may differ in size, so the crop is recomputed on the next draw.
			mDrawingDimensionsDirty = true;
			invalidate();
		}
	}
	
	public Bitmap getImageBitmap() {
		return mBitmap;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
		// Dimensions are computed lazily here after any size or bitmap change, using the measured
		// size.
		if (mDrawingDimensionsDirty) {
			mDrawingDimensionsDirty = false;
			initDrawingDimensions(getMeasuredWidth(), getMeasuredHeight());
		}
		
		// Draw order is the old bitmap, then the new bitmap or the color, then overlays, then the
		// gradient.
		if (mCrossFadeBitmap != null) {
			canvas.drawBitmap(mCrossFadeBitmap, mCrossFadeSrcRect, mDstRect, mCrossFadeBitmapPaint);
		}
		
		if (mIsRoundedCorners) {
		}
		
		if (mBitmap != null) {
			if (mIsRoundedCorners) {
				mBitmap = createRoundedBitmap(mBitmap);
			}
			canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, mBitmapPaint);
		} else {			
			canvas.drawRect(mDstRect, mBackgroundColorPaint);
		}
						
		if (mOverlays != null) {
			Overlay o;
			for (int i=0; i< mOverlays.length; i++) {
				o = mOverlays[i];
				if (o != null) {
					o.draw(canvas, mDstRect);
				}
			}
		}
		if (mIsGradientOverlayEnabled) {
			canvas.drawRect(mDstRect, mGradientPaint);
		}
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only the first nonzero height is recorded; later size changes leave it as is.
		if (mOriginalHeight == -1 && h > 0) {
			mOriginalHeight = h;
		}
		
		mDrawingDimensionsDirty = true;
	}
		
	private void initDrawingDimensions(float width, float height) {
		// This is the viewable area inside of the padding.
		mDstRect.set(mPaddingLeft, mPaddingTop, (int)width - mPaddingRight, (int)height - mPaddingBottom);
		
		// Destination width and height from padding.
		float toWidth = width;
		float toHeight = height - (mPaddingBottom + mPaddingTop);
		
		if(mIsGradientOverlayEnabled) {
			// Darken from the left edge, fading to transparent at 3/4 of the width
			mGradientPaint.setShader(new LinearGradient(0, 0, mDstRect.right * 3 / 4, 0, 0x7f000000, 0x00000000,  Shader.TileMode.CLAMP));			
		}
				
		// If we have a bitmap try to figure out what part of it to draw.
		if (mBitmap != null) {
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
			
			// The bitmap is scaled to fit the width of the view.
			float scaleX = toWidth / mBitmapWidth;
			
			// Example: a 400-wide view with toHeight 200 and an 800x600 bitmap gives scaleX 0.5
			// and a scaled height of 300. deltaHeight is 50, pullBack is 100, and the source rows
			// are 100 to 500.
			mCalculatedBitmapHeight = mBitmapHeight * scaleX;
			
			// If the scaled bitmap is taller than the view, draw only its vertical center;
			// otherwise draw the full bitmap.
			if (mCalculatedBitmapHeight > toHeight) {
				// Since we are resizing to the width we need to center the image vertically.
				float deltaHeight = (mCalculatedBitmapHeight - toHeight) / 2;
				
				// Pull back the calculated value to select a window out of the bitmap.
				float pullBack = deltaHeight / scaleX;
				int offsetPullBack = (int)pullBack;
				mSrcRect.set(0, offsetPullBack, mBitmapWidth, mBitmapHeight - offsetPullBack);
			} else {
				// A bitmap no taller than the view is drawn whole and stretched to fill mDstRect.
				mSrcRect.set(0, 0, mBitmapWidth, mBitmapHeight);
			}
		}
	}
	
	/**
	 * The location constants double as indices into mOverlays, so BOTTOM_RIGHT must stay the
	 * largest.
	 */
	public static class Overlay {
		
		public static final int CENTER = 0;
		public static final int TOP_LEFT = 1;
		public static final int TOP_RIGHT = 2;
		public static final int BOTTOM_LEFT = 3;
		public static final int BOTTOM_RIGHT = 4;
		
		private static final int PADDING = DisplayUtils.dipToPixels(5);
		
		public int location;
		public Bitmap bitmap;
		public Paint paint;
		
		Overlay(Bitmap bitmap, int location) {
			this.paint = new Paint();
			
			this.bitmap = bitmap;
			this.location = location;
		}
		
		public void draw(Canvas canvas, RectF imageDstRect) {
			float startX = 0;
			float startY = 0;
			
			switch(location) {
				case TOP_LEFT:
					startX = PADDING;
					startY = PADDING;
					break;
				case TOP_RIGHT:
					startX = imageDstRect.right - bitmap.getWidth() - PADDING;
					startY = PADDING;
					break;
				case BOTTOM_LEFT:
					startX = PADDING;
					startY = imageDstRect.bottom - bitmap.getHeight() - PADDING;
					break;
				case BOTTOM_RIGHT:
					startX = imageDstRect.right - bitmap.getWidth() - PADDING;
					startY = imageDstRect.bottom - bitmap.getHeight() - PADDING;
					break;
				case CENTER:
				default:
					startX = (imageDstRect.right - imageDstRect.left - bitmap.getWidth()) / 2;
					startY = (imageDstRect.bottom - imageDstRect.top - bitmap.getHeight()) / 2;
			}			
			
			canvas.drawBitmap(bitmap, startX, startY, paint);
		}
		
		/**
		 * Determines whether or not the given point is inside of the overlay bounds.
		 */
		public boolean isPointInside(int x, int y, Rect dstRect) {
			boolean isPointInside;
			switch(location) {
				case TOP_LEFT:
					isPointInside = (x <= bitmap.getWidth() && y <= bitmap.getHeight());
					break;
				case TOP_RIGHT:
					isPointInside = (x >= dstRect.right - bitmap.getWidth() && y <= bitmap.getHeight());
					break;
				case BOTTOM_LEFT:
					isPointInside = (x <= bitmap.getWidth() && y >= dstRect.bottom - bitmap.getHeight());
					break;
				case BOTTOM_RIGHT:
					isPointInside = (x >= dstRect.right - bitmap.getWidth() && y >= dstRect.bottom - bitmap.getHeight());
					break;
				case CENTER:
				default:
					int xMid = (dstRect.right - dstRect.left) / 2;
					int yMid = (dstRect.bottom - dstRect.top) / 2;
					int halfWidth = bitmap.getWidth() / 2;
					int halfHeight = bitmap.getHeight() / 2;
					isPointInside = (x >= xMid - halfWidth && x <= xMid + halfWidth &&
									 y >= yMid - halfHeight && y <= yMid + halfHeight);
			}
			return isPointInside;
		}
	}

	@Override
	public void setBitmapId(String id) {
		mBitmapId = id;
	}

	@Override
	public String getBitmapId() {
		return mBitmapId;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size with corners of radius 18px cut away. SRC_IN
	 * keeps the source pixels only where the rounded rect was painted.
	 */
	private Bitmap createRoundedBitmap(Bitmap bitmap) {
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);        
		Canvas canvas = new Canvas(output);      

		final int color = 0xff424242;
		final Paint paint = new Paint(); 
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); 
		final RectF rectF = new RectF(rect);
		final float roundPx = 18;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
