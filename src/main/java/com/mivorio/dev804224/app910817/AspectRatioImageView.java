/*
 * Sizes an image view from its drawable's own width-to-height proportions. The constructor reads
 * the styled attributes once into final fields. `onMeasure` may first cap the available content
 * size at a fraction of a chosen ancestor's size. It then builds exact measure specs for the
 * dimension or dimensions it adjusts and passes them to the normal `ImageView` measuring. With no
 * drawable, no adjust flag or no usable intrinsic size, it measures like a plain `ImageView`.
 */
package com.mivorio.dev804224.app910817;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Resource id of the ancestor whose size can cap this view; -1, the default when the attribute
	 * is absent, turns the cap off.
	 */
	private final int   parentId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Fractions of the ancestor's width and height, both 1.0 by default; the cap runs only when at
	 * least one of them differs from 1.0, so a `parentId` with both ratios at 1.0 has no effect.
	 */
	private final double  widthRatio;
	private final double  heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit flag: bit 1 adjusts width, bit 2 adjusts height, so 3 adjusts both.
		adjustWidth = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Must come after every read, since the `TypedArray` is returned to a shared pool.
		array.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are the content-box limits: spec size minus padding on each axis.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		double w, h;

		// Limit the available size to a fraction of the ancestor with the given id
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the parent with the corresponding id
			ViewParent parent = getParent();
			// Walks up through `View` ancestors only; the loop ends at the first parent that is
			// not a `View`, or at the first id match.
			while (parent instanceof View) {
				if (((View) parent).getId() == parentId) {
					ViewGroup.LayoutParams parentParams = ((View) parent).getLayoutParams();
					if (parentParams != null) {
						// A positive layout width is a fixed pixel size; `MATCH_PARENT` and
						// `WRAP_CONTENT` are negative, so the ancestor's measured width is used
						// instead. Example: measured width 400, `widthRatio` 0.5, padding 20 gives
						// w = 400 * 0.5 - 20 = 180.
						if (parentParams.width > 0) w = parentParams.width * widthRatio - paddingWidth;
						else w = ((View) parent).getMeasuredWidth() * widthRatio - paddingWidth;
						if (parentParams.height > 0) h = parentParams.height * heightRatio - paddingHeight;
						else h = ((View) parent).getMeasuredHeight() * heightRatio - paddingHeight;
						// The cap can only shrink the limits, never enlarge them, and non-positive
						// results are ignored.
						if (w > 0 && maxWidth > w) maxWidth = w;
						if (h > 0 && maxHeight > h) maxHeight = h;
					}
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (adjustWidth && adjustHeight) {
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1 here, so they fall back to default
			// measuring.
			if (w > 0.0 && h > 0.0) {
				// The smaller scale keeps the whole image inside both limits, and it may exceed 1,
				// which enlarges small images. Example: limits 300x300 and a 200x100 drawable give
				// scales 1.5 and 3, so the view is 300x150 plus padding; the +0.5 rounds to the
				// nearest pixel.
				double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int)(h * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
				);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustWidth) {
			w = drawable.getIntrinsicWidth();
			// Only the height is forced to an exact value; the parent's width spec passes through
			// unchanged. Example: `maxWidth` 300 and a 200x100 drawable give height 300 * 100 /
			// 200 = 150 plus padding.
			if (w > 0.0) {
				h = drawable.getIntrinsicHeight();
				super.onMeasure(
						widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int)(maxWidth * h / w + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
				);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustHeight) {
			h = drawable.getIntrinsicHeight();
			// Mirror of the width case: the height spec passes through and the width is derived
			// from `maxHeight`.
			if (h > 0.0) {
				w = drawable.getIntrinsicWidth();
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(maxHeight * w / h + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
						heightMeasureSpec
				);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
