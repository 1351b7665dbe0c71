/*
 * An ImageView that colours its image through a colour filter taken from a ColorStateList. At
 * construction, the tintColor attribute is resolved either as a colour resource or as an inline
 * value, and then applied at once. Each drawable-state change reapplies the filter if the list is
 * stateful. setTint replaces both the list and the blend mode at runtime.
 */
package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView} that tints its image with a {@link ColorStateList} that follows the drawable state.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * With SRC_IN, the tint colour replaces the image's colours and the image's alpha shape is
     * kept.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            // With a null context nothing is loaded. A NotFoundException while resolving the
            // colour skips applyTint, so no filter is set.
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);

                // A reference such as @color/tint gives a nonzero ID and is resolved through
                // AppCompatResources. A literal colour gives ID 0 and is read directly as a list.
                if (tintResId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one colour, so state changes need no new filter.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        tintMode = mode;
        if (tintList != null) {
            // If no entry matches the current state, colour 0 (fully transparent) is used, and
            // under SRC_IN the image then vanishes.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null list removes the filter, but the new mode is still kept for later applyTint
            // calls.
            super.clearColorFilter();
        }

    }

    private void applyTint() {
        if (this.tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
