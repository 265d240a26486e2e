/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, with an optional cap taken
 * from a fraction of a chosen ancestor's size. The constructor reads the fit bits, both ratios and
 * the ancestor id from styled attributes once, and they stay fixed afterwards. onMeasure first
 * shrinks the available content box to the ancestor cap, then forces one or both dimensions to
 * EXACTLY specs scaled from the drawable's intrinsic size. With no drawable, no fit bit, or a
 * non-positive intrinsic size in the scaled dimension, it falls back to ImageView's own measuring.
 */
package com.mivorio.dev686881.app843150;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the first attribute fits the width, bit 2 fits the height
		fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) &
				1) == 1;
		fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) &
				2) == 2;
		// View.NO_ID means no ancestor cap. The cap loop below runs only when an id is set and a ratio
		// differs from 1.
		ratioViewId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycling has to come after every attribute read, because the TypedArray must not be
		// used once recycled.
		ta.recycle();
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		// These start as the content space the parent offers, padding excluded; the ancestor cap
		// below can only lower them.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View view = (View)getParent();
			while (view != null)
			{
				if (view.getId() == ratioViewId)
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null)
					{
						// Only a positive layout value is a fixed size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured size.
						double parentWidth = (params.width > 0) ?
								params.width : view.getMeasuredWidth();
						double parentHeight;
						if (params.height > 0)
						{
							parentHeight = params.height;
						}
						else
						{
							parentHeight = view.getMeasuredHeight();
						}
						double ratioWidth = parentWidth * widthRatio - paddingWidth;
						double ratioHeight = parentHeight * heightRatio - paddingHeight;
						// The cap only ever lowers the limit and ignores non-positive results.
						// Example: ancestor width 1000, widthRatio 0.5 and 20 px of padding give
						// 480, so a maxWidth of 700 becomes 480.
						if (ratioWidth > 0 && maxWidth > ratioWidth)
						{
							maxWidth = ratioWidth;
						}
						if (ratioHeight > 0 && maxHeight > ratioHeight)
						{
							maxHeight = ratioHeight;
						}
					}
					// The walk stops at the first ancestor with the matching id, even when its
					// layout params are null.
					break;
				}
				// The window's root has no View parent, which ends the walk.
				view = (view.getParent() instanceof View) ? (View)view.getParent() : null;
			}
		}

		Drawable d = this.getDrawable();
		if (d != null)
		{
			if (fitWidth && fitHeight)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0)
				{
					// Each factor scales the drawable to fill one dimension, and the smaller one
					// makes the whole image fit. Example: a 200x100 drawable in a 400x300 box
					// gives factors 2 and 3, so factor 2 yields 400x200 plus padding, with +0.5
					// rounding to the nearest pixel.
					double wFactor = Math.abs(maxWidth / w);
					double hFactor = Math.abs(maxHeight / h);
					double factor = Math.min(wFactor, hFactor);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(factor * w
																	  + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(factor * h
																	  + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth)
			{
				double w = d.getIntrinsicWidth();
				if (w > 0)
				{
					double h = d.getIntrinsicHeight();
					// The width spec passes through unchanged, and the height follows from the
					// full maxWidth. Example: a 300x150 drawable with maxWidth 600 gets a height
					// of 300 plus the vertical padding.
					super.onMeasure(widthMeasureSpec,
									MeasureSpec.makeMeasureSpec((int)(maxWidth * h / w + 0.5) + paddingHeight,
																MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight)
			{
				double h = d.getIntrinsicHeight();
				if (h > 0)
				{
					double w = d.getIntrinsicWidth();
					// Mirrors the fit-width case: the height spec passes through, and the width
					// follows from maxHeight times the drawable's width-to-height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * w / h + 0.5) + paddingWidth,
																MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
