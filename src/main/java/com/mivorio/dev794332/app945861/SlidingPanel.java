/*
 * A LinearLayout that takes its animation duration from the layout's styled attributes and loads a
 * fade animation when it is built. Its constructor reads the duration (default 300), recycles the
 * attribute array and then loads the animation resource. An animation listener sets the panel to
 * GONE when an animation ends. A nested SavedState carries one int through a Parcel after the
 * superclass's saved state.
 */
package com.mivorio.dev794332.app945861;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} panel whose animation duration is read from its layout attributes.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Fallback only, because the constructor always overwrites it with the duration attribute, or
     * with 300 again when the attribute is absent.
     */
    private int duration = 300;
    private boolean collapsed = false;

    private Animation fadeAnimation = null;

    // Hides the panel once an animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout as well as hiding it, so sibling views take up
            // its space once the animation finishes.
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must not be read after recycle, so every attribute is read before this
        // call.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
        };

        /**
         * Reads must run in the same order as writeToParcel writes: superclass state first, then
         * savedValue.
         */
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
