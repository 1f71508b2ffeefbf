/*
 * Sizes an ImageView so that its box follows the drawable's natural aspect ratio. The constructor
 * reads the adjust flags, an optional ancestor id and two ratios from XML attributes. onMeasure
 * then works out the content space left after padding and may shrink it to a fraction of that
 * ancestor's size. It scales the drawable to fit that space and passes EXACTLY specs to the normal
 * ImageView measuring. With no drawable, no usable intrinsic size or neither flag set, it falls
 * back to default measuring.
 */
package com.telderen.lagunellakharismaoffline2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView with control over how its width and height adjust according to the natural aspect ratio of the contained image.
 */

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 0x2 of adjust. When only this flag is set, onMeasure keeps the height spec and
     * derives the width from the available height.
     */
    private final boolean adjustHeight;
    /**
     * Set from bit 0x1 of adjust. When only this flag is set, onMeasure keeps the width spec and
     * derives the height from the available width.
     */
    private final boolean adjustWidth;
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width the content may use. For example, 0.5 with a 600 px
     * ancestor and 20 px of own padding caps the content width at 280.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The same integer is read twice for the two bits: 3 sets both flags, 1 only width, 2 only
        // height, and 0 neither.
        adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        // NO_ID means no ancestor is consulted. The ratios default to 1, and when both are 1
        // the ancestor limit is skipped as well.
        parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Every attribute has been read into a field at this point, so the array can be returned
        // for reuse.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // These totals are subtracted so that the limits below describe content size, and they are
        // added back when the final EXACTLY specs are built.
        int selfWidthPadding = getPaddingLeft() + getPaddingRight();
        int selfHeightPadding = getPaddingTop() + getPaddingBottom();

        // The available content size is the spec size minus this view's own padding. An
        // unspecified spec (as in a scrolling parent) sets no limit: the image's own size is used.
        double maxWidth = widthSpecMode == View.MeasureSpec.UNSPECIFIED && getDrawable() != null
                ? getDrawable().getIntrinsicWidth() : widthSpecSize - selfWidthPadding;
        double maxHeight = heightSpecMode == View.MeasureSpec.UNSPECIFIED && getDrawable() != null
                ? getDrawable().getIntrinsicHeight() : heightSpecSize - selfHeightPadding;

        //
        // Check if there is a size restriction on one of the parent's measurements.
        //
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks upward until an ancestor's id matches or the parent chain leaves the View
            // hierarchy.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View nextParentView = (View) parent;
                if (nextParentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = nextParentView.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout width takes precedence; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured width. A
                        // result of zero or less leaves the limit as it was.
                        double testWidth = ((lp.width > 0) ? lp.width : nextParentView.getMeasuredWidth()) * widthRatio -
                                selfWidthPadding;
                        double testHeight = ((lp.height > 0) ? lp.height : nextParentView.getMeasuredHeight()) * heightRatio -
                                selfHeightPadding;
                        if (testWidth > 0 && maxWidth > testWidth) {
                            maxWidth = testWidth;
                        }
                        if (testHeight > 0 && maxHeight > testHeight) {
                            maxHeight = testHeight;
                        }
                    }
                    // Only the first ancestor with the matching id is considered.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes the image fit inside both limits. For example, a
                    // 200x100 drawable with 300x300 available gives scales 1.5 and 3, so 1.5 is
                    // used and the result is 300x150.
                    double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int w = (int) (intrinsicWidth * ratio + 0.5);
                    int h = (int) (intrinsicHeight * ratio + 0.5);

                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(w + selfWidthPadding, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(h + selfHeightPadding, View.MeasureSpec.EXACTLY));
                } else {
                    //
                    // Drawable with no intrinsic size - nothing to do.
                    //
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }
            } else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows from the available width. With maxWidth 300 and a 200x100
                    // drawable, h = 0.5 + 300*100/200, which gives 150.
                    int h = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth);
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(h + selfHeightPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Width follows from the available height. With maxHeight 150 and a 200x100
                    // drawable, w = 0.5 + 150*200/100, which gives 300.
                    int w = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight);
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(w + selfWidthPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                //
                // Neither width nor height have been flagged as adjusting based on the natural aspect ratio.  Do the default.
                //
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
