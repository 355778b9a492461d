package com.evvotia.md;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can allow for variations in display width or height vs image
 * width or height.
 * 
 * <p>
 * When the width is matched, the height follows the drawable's aspect ratio; when
 * the height is matched, the width follows it; when both are matched, the drawable
 * is scaled to fit the available size while keeping its aspect ratio.
 * </p>
 * 
 * <p>
 * If a parent id is set and the width or height ratio differs from 1.0, the
 * available size is limited to the size of that ancestor view (its layout size if
 * positive, otherwise its measured size) scaled by the ratios.
 * </p>
 * 
 * @see ImageView
 * 
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 0x01 of aspectMatch sets this, bit 0x02 sets matchHeight; a value of 3 sets
	 * both, which fits the drawable inside the available size.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Constructs a new ImageView.
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructs a new ImageView.
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr The default style to apply 
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

		this.matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01;
		this.matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02;
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor limit in onMeasure is
		// skipped even if a parent id is set.
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The TypedArray must not be read after recycle, so all values are copied into final
		// fields first.
		typedArray.recycle();
	}

	/* Compute the view's bounds based on its intrinsic/natural bounds, and its parent.
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Content size excluding padding; it can be negative when padding exceeds the spec size.
		double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// limit the available size by the ratio-scaled size of the given ancestor
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent parent = getParent();
			while(parent instanceof View) {
				View v = (View)parent;
				if (v.getId() == this.parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// lp.width > 0 excludes MATCH_PARENT and WRAP_CONTENT, which fall back to
						// the measured width. Example: ancestor width 600, widthRatio 0.5,
						// hPadding 20 gives 280.
						double parentWidth = 1.0 * (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * this.widthRatio - hPadding;
						double parentHeight = 1.0 * (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * this.heightRatio - vPadding;
						// The ancestor limit only shrinks the available size, and a non-positive
						// ancestor size is ignored.
						if (parentWidth > 0.0 && finalWidth > parentWidth) finalWidth = parentWidth;
						if (parentHeight > 0.0 && finalHeight > parentHeight) finalHeight = parentHeight;
					}
					break;
				}
				parent = v.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (this.matchWidth && this.matchHeight) {
				// match both width and height
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall through to the default
				// measuring.
				if (dw > 0.0 && dh > 0.0) {
					// a drawable with positive intrinsic size
					double sw = Math.abs(finalWidth / dw);
					double sh = Math.abs(finalHeight / dh);
					double scale = Math.min(sw, sh);
					dw *= scale;
					dh *= scale;
					// scale the drawable to fit the available size
					int renderW = (int)(.5 + dw) + hPadding;
					int renderH = (int)(.5 + dh) + vPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(renderW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(renderH, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (this.matchWidth) {
				// match the width but scale the height
				double dw = drawable.getIntrinsicWidth();
				if (dw > 0.0) {
					double dh = drawable.getIntrinsicHeight();
					// Example: available width 400 and a 200x100 drawable give height 200.
					dh = finalWidth * dh / dw;
					// keep the width spec, set the height from the aspect ratio
					int renderH = (int)(.5 + dh) + vPadding;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(renderH, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (this.matchHeight) {
				// match the height but scale the width
				double dh = drawable.getIntrinsicHeight();
				if (dh > 0.0) {
					double dw = drawable.getIntrinsicWidth();
					dw = finalHeight * dw / dh;
					// keep the height spec, set the width from the aspect ratio
					int renderW = (int)(.5 + dw) + hPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(renderW, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
