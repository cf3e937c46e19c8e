package com.ixvelia.suaraheromobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. It can also be capped by a
 * fraction of the size of an ancestor view with a given ID.
 */
public class AspectRatioImageView
extends ImageView
{
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(
		final Context c,
		final AttributeSet attrs
	){
		
		this(c, attrs, 0);
	}
	
	public AspectRatioImageView(
		final Context c,
		final AttributeSet attrs,
		final int defStyle
	){
		super(c, attrs, defStyle);
		
		final TypedArray a =
			c.obtainStyledAttributes(
				attrs,
				R.styleable.AspectRatioImageView,
				defStyle,
				0
			);
		
		// fit is a bit mask: bit 1 fits the width, bit 2 fits the height, so a value of 3
		// sets both. The default 0 sets neither.
		this.fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		this.fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		
		// -1 means there is no reference view. Both ratios default to 1.
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		this.widthRatio =
			a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio =
			a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// The TypedArray must not be read after it is recycled, so every value is copied into a
		// field first.
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int heightMode =
			MeasureSpec.getMode(heightMeasureSpec);
		
		final int horizontalPadding =
			getPaddingLeft() + getPaddingRight();
		final int verticalPadding =
			getPaddingTop() + getPaddingBottom();
		
		double candidateWidth =
			MeasureSpec.getSize(widthMeasureSpec) -
			(getPaddingLeft() + getPaddingRight());
		
		double candidateHeight =
			MeasureSpec.getSize(heightMeasureSpec) -
			(getPaddingTop() + getPaddingBottom());
		
		// The ancestor cap is applied only when a reference ID is set and at least one ratio
		// differs from 1.
		if(
			this.referenceViewId != -1 &&
			(this.widthRatio != 1 || this.heightRatio != 1)
		){
			
			// Find the reference view by looking at our parents for a view with
			// the specified ID
			View view = null;
			ViewParent parent = getParent();
			while(true){
				
				// If the parent is not a View (i.e. if we have reached the root) then
				// give up...
				if(!(parent instanceof View))
				 break;
				
				view = (View)parent;
				
				// If this is the view we are looking for then we are done...
				if(view.getId() == this.referenceViewId)
				 break;
				
				// Otherwise move on to the next parent
				parent = view.getParent();
			}
			
			// Only constrain the size if the reference view was found
			if(parent instanceof View){
				
				final ViewGroup.LayoutParams params = view.getLayoutParams();
				if(params != null){
					
					double referenceWidth = 0;
					// A fixed layout size wins; otherwise the measured size from the last pass is
					// used. For example, width 400, ratio 0.5 and padding 20 give a cap of 180.
					if(params.width > 0)
					 referenceWidth = params.width;
					else
					 referenceWidth = view.getMeasuredWidth();
					referenceWidth *= this.widthRatio;
					referenceWidth -= horizontalPadding;
					
					double referenceHeight = 0;
					if(params.height > 0)
					 referenceHeight = params.height;
					else
					 referenceHeight = view.getMeasuredHeight();
					referenceHeight *= this.heightRatio;
					referenceHeight -= verticalPadding;
					
					// A cap of zero or less is ignored, and the cap can only shrink the candidate,
					// never grow it.
					if(referenceWidth > 0 && candidateWidth > referenceWidth)
					 candidateWidth = referenceWidth;
					if(referenceHeight > 0 && candidateHeight > referenceHeight)
					 candidateHeight = referenceHeight;
				}
			}
		}
		
		final Drawable drawable = getDrawable ();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				if(drawableWidth > 0 && drawableHeight > 0) {
					
					// The smaller scale keeps the whole drawable inside the candidate box. For
					// example, a 300x300 box and a 100x50 drawable give min(3, 6) = 3, so the
					// drawable is sized 300x150 and padding is added back. An unspecified height, as
					// in a vertical scroll container, sets no bound.
					double scale = Math.min(
						Math.abs(candidateWidth / drawableWidth),
						heightMode == MeasureSpec.UNSPECIFIED ?
							Double.MAX_VALUE : Math.abs(candidateHeight / drawableHeight)
					);
					
					drawableWidth *= scale;
					drawableHeight *= scale;
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(drawableWidth + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY
						),
						MeasureSpec.makeMeasureSpec(
							(int)(drawableHeight + 0.5) + verticalPadding,
							MeasureSpec.EXACTLY
						)
					);
					
					return;
					
				}else{
					
					// A drawable with no positive intrinsic size falls back to default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
					return;
				}
			}else{
				if (fitWidth) {
					double diw = drawable.getIntrinsicWidth();
					
					if(diw > 0){
						
						double dih = drawable.getIntrinsicHeight();
						
						// The height is derived from the candidate width. For example, width 300
						// and a 100x50 drawable give 150 plus the vertical padding. The width spec
						// is passed through unchanged.
						final int heightSpec = MeasureSpec.makeMeasureSpec(
							(int)(
								(0.5+candidateWidth * dih / diw)
							) + verticalPadding,
							MeasureSpec.EXACTLY
						);
						
						super.onMeasure(widthMeasureSpec, heightSpec);
						
						return;
						
					}else{
						
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						
						return;
					}
					
				} else if (fitHeight) {
					double dih = drawable.getIntrinsicHeight();
					
					if(dih > 0){
						
						double diw = drawable.getIntrinsicWidth();
						
						// The width is derived from the candidate height in the same way, and the
						// height spec is passed through unchanged.
						final int widthSpec = MeasureSpec.makeMeasureSpec(
							(int)(
								(0.5+candidateHeight * diw / dih)
							) + horizontalPadding,
							MeasureSpec.EXACTLY
						);
						
						super.onMeasure(widthSpec, heightMeasureSpec);
						
						return;
						
					}else{
						
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						
						return;
					}
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
					return;
				}
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
