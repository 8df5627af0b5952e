/*
 * Measures an ImageView so that its size follows the drawable's intrinsic aspect ratio, optionally
 * capped by a fraction of a chosen ancestor's size. The constructor reads the mode bits, the
 * ratios and the ancestor id from styled attributes once. onMeasure then works on the content box
 * (spec size minus padding), may shrink that box to the ancestor cap, and passes fixed EXACTLY
 * specs to ImageView.onMeasure. With no drawable, no usable intrinsic size or no mode bit set, the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev391844.app835828;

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
     * If only useWidth is set, the height is derived from the width. If only useHeight is set, the
     * width is derived from the height. If both are set, the image is scaled to fit inside both
     * bounds.
     */
    private final boolean useWidth, useHeight;
    /**
     * These are fractions of the ancestor's size used as caps, each defaulting to 1.0. When both
     * stay at 1.0, onMeasure ignores the ancestor.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of the ancestor to measure against, or -1 when none is set.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // aspectMode is a bit mask: bit 1 sets useWidth and bit 2 sets useHeight. A value of 3
        // sets both.
        this.useWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x0) & 0x1) == 1;
        this.useHeight = (2 & attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x0)) == 2;
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // A TypedArray must be released after use and must not be read afterwards, so all values
        // are copied into fields first.
        attributes.recycle();
    }

    @Override
    @SuppressWarnings("unused")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
        int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
        // This box can go negative when padding exceeds the spec size, for example under an
        // UNSPECIFIED spec of size 0.
        double adjustedWidth = originalWidth - widthPadding;
        double adjustedHeight = originalHeight - heightPadding;

        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Walk up the view ancestors until the configured parent is found.
            for (ViewParent parent = this.getParent();
                 parent instanceof View;
                 parent = parent.getParent()) {
                // The walk stops at the first ancestor with this id, even if its layout params are
                // null. It also ends at the first parent that is not a View.
                if (((View) parent).getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A positive value is a fixed size. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured width is used instead, which
                        // is 0 before it has been measured.
                        if (layoutParams.width > 0) {
                            maxWidth = layoutParams.width;
                        } else {
                            maxWidth = ((View) parent).getMeasuredWidth();
                        }
                        // For example, a fixed ancestor width of 600, a widthRatio of 0.5 and 20
                        // of padding give 600 × 0.5 − 20 = 280.
                        maxWidth = maxWidth * this.widthRatio - widthPadding;

                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - heightPadding;
                        } else {
                            maxHeight = ((View) parent).getMeasuredHeight() * this.heightRatio - heightPadding;
                        }

                        // A cap of 0 or less, as from an unmeasured ancestor, is ignored. A cap
                        // can only shrink the box, never enlarge it.
                        if (maxWidth > 0 && adjustedWidth > maxWidth) {
                            adjustedWidth = maxWidth;
                        }
                        if (maxHeight > 0 && adjustedHeight > maxHeight) {
                            adjustedHeight = maxHeight;
                        }
                        break;
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidth && useHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which sends this case to default
                // measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes the image fit both bounds. For example, 300×300 of
                    // space and a 100×50 drawable give min(3, 6) = 3, so 300×150. Adding 0.5
                    // rounds.
                    double ratio = Math.min(Math.abs(adjustedWidth / intrinsicWidth), Math.abs(adjustedHeight / intrinsicHeight));
                    // Padding is added back so that the spec covers the whole view, not just the
                    // content.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * ratio + 0.5) + widthPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicHeight + 0.5) + heightPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // For example, a 400-wide box and a 200×100 drawable give a height of 400 ×
                    // 100 / 200 = 200.
                    int newHeight = (int) (adjustedWidth * intrinsicHeight / intrinsicWidth + 0.5);
                    // The width spec is rebuilt only when the ancestor cap shrank the box.
                    // Otherwise the original spec, including its mode, is kept.
                    int widthSpec = adjustedWidth < originalWidth - widthPadding ? View.MeasureSpec.makeMeasureSpec((int) (adjustedWidth + 0.5) + widthPadding, View.MeasureSpec.EXACTLY) : widthMeasureSpec;
                    super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(newHeight + heightPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    int newWidth = (int) (adjustedHeight * intrinsicWidth / intrinsicHeight + 0.5);
                    // This mirrors the width-only branch with the axes swapped, keeping the
                    // original height spec unless the cap shrank it.
                    int heightSpec = adjustedHeight < originalHeight - heightPadding ? View.MeasureSpec.makeMeasureSpec((int) (adjustedHeight + 0.5) + heightPadding, View.MeasureSpec.EXACTLY) : heightMeasureSpec;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth + widthPadding, View.MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
