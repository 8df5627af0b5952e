package com.mivorio.dev391844.app835828;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that takes its size from the drawable's aspect ratio, using its width, its height or
 * both. It can also be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidth, useHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, ViewAttrs.Styleable.AspectRatioImageView, paramInt, 0);
        boolean bool1;
        // Attribute 0 is a bit mask: bit 1 sets useWidth and bit 2 sets useHeight. A value of 3
        // sets both.
        if ((localTypedArray.getInt(0, 0x0) & 0x1) == 1) {
            bool1 = true;
        } else {
            bool1 = false;
        }
        this.useWidth = bool1;
        boolean bool2;
        if ((2 & localTypedArray.getInt(0, 0x0)) == 2) {
            bool2 = true;
        } else {
            bool2 = false;
        }
        this.useHeight = bool2;
        // -1 means there is no ancestor cap. Both ratios default to 1.0.
        this.parentId = localTypedArray.getResourceId(2, -1);
        this.widthRatio = localTypedArray.getFloat(3, 1.0F);
        this.heightRatio = localTypedArray.getFloat(1, 1.0F);
        localTypedArray.recycle();
    }

    @Override
    @SuppressWarnings("unused")
    protected void onMeasure(int paramInt1, int paramInt2) {
        int widthMode = View.MeasureSpec.getMode(paramInt1);
        int heightMode = View.MeasureSpec.getMode(paramInt2);
        int originalWidth = MeasureSpec.getSize(paramInt1);
        int originalHeight = MeasureSpec.getSize(paramInt2);
        int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
        int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
        double adjustedWidth = originalWidth - widthPadding;
        double adjustedHeight = originalHeight - heightPadding;

        // The ancestor search runs only when a parent id is set and at least one ratio differs
        // from 1.0.
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Walk up the view ancestors until the configured parent is found.
            for (ViewParent parent = this.getParent();
                 parent instanceof View;
                 parent = parent.getParent()) {
                if (((View) parent).getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A fixed positive layout width wins; otherwise the ancestor's last
                        // measured width is used. For example, 400 px × 0.5 − 20 px padding gives
                        // a cap of 180.
                        if (layoutParams.width > 0) {
                            maxWidth = (double) layoutParams.width;
                        } else {
                            maxWidth = (double) ((View) parent).getMeasuredWidth();
                        }
                        maxWidth = maxWidth * this.widthRatio - widthPadding;

                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = (double) layoutParams.height * this.heightRatio - heightPadding;
                        } else {
                            maxHeight = (double) ((View) parent).getMeasuredHeight() * this.heightRatio - heightPadding;
                        }

                        // The cap can only shrink the size. A cap of zero or less, such as from an
                        // unmeasured ancestor, is ignored.
                        if (maxWidth > 0 && adjustedWidth > maxWidth) {
                            adjustedWidth = maxWidth;
                        }
                        if (maxHeight > 0 && adjustedHeight > maxHeight) {
                            adjustedHeight = maxHeight;
                        }
                        break;
                    }
                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidth && useHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes the image fit both bounds. For example, 300×300 of
                    // space and a 100×50 drawable give min(3, 6) = 3, so 300×150. Adding 0.5
                    // rounds, and 1073741824 equals MeasureSpec.EXACTLY.
                    double ratio = Math.min(Math.abs(adjustedWidth / intrinsicWidth), Math.abs(adjustedHeight / intrinsicHeight));
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * ratio + 0.5) + widthPadding, 1073741824), View.MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicHeight + 0.5) + heightPadding, 1073741824));
                } else {
                    // Drawables without an intrinsic size report -1, so default measuring is used.
                    super.onMeasure(paramInt1, paramInt2);
                }
            } else if (this.useWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Width 300 with a 100×50 drawable gives height 150, plus padding, as an exact
                    // spec.
                    int newHeight = (int) (adjustedWidth * intrinsicHeight / intrinsicWidth + 0.5);
                    int widthSpec = adjustedWidth < originalWidth - widthPadding ? View.MeasureSpec.makeMeasureSpec((int) (adjustedWidth + 0.5) + widthPadding, View.MeasureSpec.EXACTLY) : paramInt1;
                    super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(newHeight + heightPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(paramInt1, paramInt2);
                }
            } else if (this.useHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    int newWidth = (int) (adjustedHeight * intrinsicWidth / intrinsicHeight + 0.5);
                    int heightSpec = adjustedHeight < originalHeight - heightPadding ? View.MeasureSpec.makeMeasureSpec((int) (adjustedHeight + 0.5) + heightPadding, View.MeasureSpec.EXACTLY) : paramInt2;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth + widthPadding, View.MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(paramInt1, paramInt2);
                }
            } else {
                super.onMeasure(paramInt1, paramInt2);
            }
        } else {
            super.onMeasure(paramInt1, paramInt2);
        }
    }
}
