/*
 * ImageView whose measurement can follow its drawable's aspect ratio. The constructor reads a mode
 * bit flag, an ancestor view id and two ratios from XML attributes. onMeasure turns the incoming
 * specs into content sizes and may cap them by a fraction of a chosen ancestor's size. It then
 * derives one or both dimensions from the drawable's intrinsic size and hands ImageView.onMeasure
 * EXACTLY specs. Without a mode, a drawable or a usable intrinsic size, it measures like a plain
 * ImageView.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean aspectRatioHeight;
    private final boolean aspectRatioWidth;
    /**
     * Fractions of the ancestor's size used as upper bounds in onMeasure; both default to 1.0, and
     * when both are exactly 1.0 the ancestor search is skipped.
     */
    private final double heightRatio;
    /**
     * Resource id of the ancestor to measure against, or -1 when the attribute is absent, which
     * turns the cap off.
     */
    private final int parentViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioEnabled is a bit flag. Bit 1 derives height from width, bit 2 derives width
        // from height, and both together fit the drawable in the box. The default 0 leaves normal
        // ImageView measuring.
        this.aspectRatioWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 1) == 1;
        this.aspectRatioHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 2) == 2;
        this.parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after the last read, since values cannot be taken from a recycled
        // TypedArray.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Only the spec sizes are used, minus padding, so these are content sizes; the spec modes
        // are not consulted.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (this.parentViewId != -1) {
            if (!(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
                // The walk starts at the direct parent and stops at the first view with the
                // matching id, even if that view has no layout params.
                View parentView = (View) getParent();
                while (parentView != null) {
                    if (parentView.getId() == this.parentViewId) {
                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                        if (layoutParams != null) {
                            double maxWidth;
                            double maxHeight;
                            // A positive layout width is a fixed pixel size; MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's last measured width is
                            // used instead. Example: measured width 400, widthRatio 0.5 and
                            // padding 20 give maxWidth 180.
                            if (layoutParams.width > 0) {
                                maxWidth = (layoutParams.width * this.widthRatio) - horizontalPadding;
                            } else {
                                maxWidth = (parentView.getMeasuredWidth() * this.widthRatio) - horizontalPadding;
                            }
                            if (layoutParams.height > 0) {
                                maxHeight = (layoutParams.height * this.heightRatio) - verticalPadding;
                            } else {
                                maxHeight = (parentView.getMeasuredHeight() * this.heightRatio) - verticalPadding;
                            }
                            // A cap only lowers the desired size and is ignored when it is zero or
                            // negative, as happens before the ancestor has been measured.
                            if (maxHeight > 0.0d && desiredHeight > maxHeight) {
                                desiredHeight = maxHeight;
                            }
                            if (maxWidth > 0.0d && desiredWidth > maxWidth) {
                                desiredWidth = maxWidth;
                            }
                        }
                        break;
                    } else {
                        // The window root's parent is no View, so the walk ends there.
                        parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
                    }
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            double intrinsicSize;
            if (this.aspectRatioWidth && this.aspectRatioHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // With either intrinsic dimension missing the fit cannot be computed, so default
                // measuring is used.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale makes the drawable fit both content sizes. Example: intrinsic
                // 200x100 in a 300x300 content box gives min(1.5, 3) = 1.5, so 300x150 plus
                // padding, both EXACTLY.
                double scaleFactor = Math.min(Math.abs(desiredWidth / intrinsicWidth), Math.abs(desiredHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scaleFactor) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scaleFactor) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.aspectRatioWidth) {
                intrinsicSize = d.getIntrinsicWidth();
                if (intrinsicSize > 0.0d) {
                    // The width spec is kept and the height follows it. Example: a 400x300
                    // drawable at content width 200 gives 300*200/400 = 150, plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((d.getIntrinsicHeight() * desiredWidth) / intrinsicSize) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.aspectRatioHeight) {
                intrinsicSize = d.getIntrinsicHeight();
                if (intrinsicSize > 0.0d) {
                    // Mirror of the width case: the height spec is kept and the width is
                    // intrinsicWidth * desiredHeight / intrinsicHeight plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((d.getIntrinsicWidth() * desiredHeight) / intrinsicSize) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
