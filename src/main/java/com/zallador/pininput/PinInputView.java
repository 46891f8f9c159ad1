/*
 * Shows a PIN's progress as a row of dot images, one ImageSwitcher per digit, built in
 * setupAttributes and looked up later by child index. The field focus counts filled dots:
 * moveFocusForward fills the dot at focus and then increments it, moveFocusBack decrements it and
 * empties that dot, and resetInput empties all dots. Each dot cross-fades when its image changes.
 * When the last dot's fade-in ends with every dot filled, the OnPinListener is notified. apply and
 * onRestoreInstanceState rebuild or repaint the dots from the shared fields, so the dots always
 * match digits and focus.
 */
package com.zallador.pininput;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.zallador.core.BaseCompoundView;
import com.zallador.core.utils.AttrHelper;
import com.zallador.core.utils.DrawableHelper;
import com.zallador.pininput.interfaces.OnPinListener;

public class PinInputView extends BaseCompoundView {

    private static final String TAG = PinInputView.class.getSimpleName();
    private static final boolean DBG = false;

    @IntRange(from = 0, to = Integer.MAX_VALUE)
    private int digits;

    @IntRange(from = 0, to = Integer.MAX_VALUE)
    private int animDuration;

    @ColorInt
    private int pinDotColor;

    private int spacingBetweenDotsPx;

    /**
     * Number of filled dots, which is also the index of the next dot to fill; it stays within
     * 0..digits.
     */
    @IntRange(from = 0, to = Integer.MAX_VALUE)
    private int focus = 0;


    private OnPinListener listener;

    public PinInputView(Context context) {
        this(context, null);
    }

    public PinInputView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        digits =
                AttrHelper.resolveInt(context, attrs, R.styleable.PinInputView, R.styleable.PinInputView_digits);
        pinDotColor =
                AttrHelper.resolveColor(context, attrs, R.styleable.PinInputView, R.styleable.PinInputView_pinDotColor);
        // When the attribute is absent, the spacing falls back to a dimension resource.
        spacingBetweenDotsPx =
                AttrHelper.resolveDimension(
                        context,
                        attrs,
                        R.styleable.PinInputView,
                        R.styleable.PinInputView_spacingBetweenDots,
                        R.dimen.pin_input_pin_switcher_margin_horizontal);
        // When the attribute is absent, the fade length falls back to an integer resource.
        animDuration =
                AttrHelper.resolveInt(
                        context,
                        attrs,
                        R.styleable.PinInputView,
                        R.styleable.PinInputView_animDuration,
                        getResources().getInteger(R.integer.pin_input_pin_switcher_anim_duration));
    }

    @Override
    protected void onLayoutInflated() {
        // With no digits there is nothing to build, so the view stays empty.
        if (digits == 0) {
            return;
        }

        setupAttributes(getContext());
    }


    private void setupAttributes(Context context) {
        ImageSwitcher dotSwitcher;
        ViewSwitcher.ViewFactory factory = createViewFactory(context);

        for (int i = 0; i < digits; i++) {
            // Each dot is appended, so dot i becomes child i; setupAnimations and every later
            // lookup rely on that index match.
            dotSwitcher = (ImageSwitcher) addView(context, R.layout.dot_layout);

            setupAnimations(i);

            // Left padding on every dot but the first puts the gap between dots rather than before
            // the row.
            if (i != 0) {
                dotSwitcher.setPadding(spacingBetweenDotsPx, 0, 0, 0);
            }

            dotSwitcher.setFactory(factory);

            // Dots below focus start full, so a rebuild after apply keeps the progress already
            // entered.
            if (i < focus) {
                dotSwitcher.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_pin_full));
            } else {
                dotSwitcher.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_pin_empty));
            }

            // A color of 0 means no tint, so fully transparent cannot be chosen as a dot color.
            if (pinDotColor != 0) {
                // After setImageDrawable the switcher's current view holds the new drawable, so
                // the tint goes on the image just shown.
                setupVectorDrawableColor(context, (ImageView) dotSwitcher.getCurrentView(),
                        pinDotColor);
            }
        }
    }

    private void setupAnimations(int index) {
        ImageSwitcher dotSwitcher = (ImageSwitcher) getChildAt(index);
        // The first image set on the switcher appears without fading; later changes cross-fade.
        dotSwitcher.setAnimateFirstView(false);

        // Outgoing image fades 1 to 0 and incoming fades 0 to 1.
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(animDuration);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(animDuration);
        dotSwitcher.setInAnimation(fadeIn);
        dotSwitcher.setOutAnimation(fadeOut);

        // Only the last dot gets the completion listener, since filling it is what completes the
        // PIN.
        if (index == digits - 1) {
            setupLastAnimationListener(dotSwitcher);
        }
    }

    private void setupLastAnimationListener(@NonNull final ImageSwitcher dotSwitcher) {
        dotSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // By the time the fade ends, moveFocusForward has already incremented focus. For
                // example, with 4 digits, filling dot 3 makes focus 4, and the check then passes.
                if (focus >= digits) {
                    if (listener != null) {
                        listener.onPinEntered();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setupVectorDrawableColor(
            Context context, @NonNull ImageView imageView, @ColorInt int color) {
        DrawableHelper.newInstance(context)
                .setColor(color)
                .setDrawable(imageView.getDrawable())
                .tint()
                .applyTo(imageView);
    }

    /**
     * ImageSwitcher needs a factory to create its two alternating child views; here each is a
     * plain ImageView.
     */
    private ViewSwitcher.ViewFactory createViewFactory(final Context context) {
        return new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(context);
            }
        };
    }


    public void moveFocusForward() {
        // Calling this before any dots exist is rejected with an exception rather than indexing a
        // missing child.
        if (digits == 0 || getChildCount() == 0) {
            throw new IllegalArgumentException("PIN length must be greater than 0. PIN length = "
                    + digits);
        }
        // When every dot is already full, further calls do nothing.
        if (focus < digits) {
            setupFullView(focus, true);
            focus++;
        }
    }

    private void setupFullView(int index, boolean animate) {
        ImageSwitcher dotSwitcher = (ImageSwitcher) getChildAt(index);

        // Clearing the animations makes the image change instantly; they are reinstalled at the
        // end so later user input fades again.
        if (!animate) {
            dotSwitcher.setInAnimation(null);
            dotSwitcher.setOutAnimation(null);
        }

        dotSwitcher.setImageDrawable(
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_pin_full));
        if (pinDotColor != 0) {
            setupVectorDrawableColor(getContext(), (ImageView) dotSwitcher.getCurrentView(),
                    pinDotColor);
        }
        if (!animate) {
            setupAnimations(index);
        }
    }

    public void moveFocusBack() {
        if (focus <= 0) {
            return;
        }
        // Focus is decremented first because it points one past the last filled dot. For example,
        // focus 2 empties dot 1.
        focus--;
        ImageSwitcher dotSwitcher = (ImageSwitcher) getChildAt(focus);
        dotSwitcher.setImageDrawable(
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_pin_empty));
        if (pinDotColor != 0) {
            setupVectorDrawableColor(getContext(), (ImageView) dotSwitcher.getCurrentView(),
                    pinDotColor);
        }
    }

    /**
     * Zero in any Config field keeps the current value, so zero cannot be set this way. Focus is
     * kept, but no higher than the new digit count.
     */
    @SuppressWarnings("unused")
    public void apply(@NonNull Config config) {
        digits = config.digits == 0 ? this.digits : config.digits;
        pinDotColor = config.pinDotColor == 0 ? this.pinDotColor : config.pinDotColor;
        spacingBetweenDotsPx = config.spacingBetweenDotsPx == 0 ? this.spacingBetweenDotsPx
                : config.spacingBetweenDotsPx;
        animDuration = config.animDuration == 0 ? this.animDuration : config.animDuration;
        focus = Math.min(focus, digits);

        // All dots are removed and rebuilt so that the new count, spacing, color and fade length
        // apply to every dot.
        if (getChildCount() > 0) {
            removeAllViews();
        }

        setupAttributes(getContext());
    }

    @SuppressWarnings("unused")
    public void startFailAnimation(@Nullable Animator.AnimatorListener listener) {
        // Shakes the whole view sideways over 700 ms, with swings of 30, 20 and then 9 pixels each
        // way, ending back at 0.
        ObjectAnimator animator =
                ObjectAnimator.ofFloat(this, "translationX", 0, 30, -30, 30, -30, 20, -20, 9, -9, 0)
                        .setDuration(700);

        AnimatorSet set = new AnimatorSet();
        // The caller's listener is attached to the set so it hears when the shake ends.
        if (listener != null) {
            set.addListener(listener);
        }
        set.play(animator);
        set.start();
    }

    public void resetInput() {
        // Every dot is emptied with its normal cross-fade, and the last dot's listener does not
        // fire because focus is now 0.
        this.focus = 0;
        for (int i = 0; i < digits; i++) {
            ImageSwitcher dotSwitcher = (ImageSwitcher) getChildAt(i);
            dotSwitcher.setImageDrawable(
                    AppCompatResources.getDrawable(getContext(), R.drawable.ic_pin_empty));
            if (pinDotColor != 0) {
                setupVectorDrawableColor(getContext(), (ImageView) dotSwitcher.getCurrentView(),
                        pinDotColor);
            }
        }
    }

    public int getFocus() {
        return focus;
    }

    /**
     * Returns this so the call can be chained; passing null stops completion callbacks.
     */
    public PinInputView setPinEnteredListener(OnPinListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * A zero in any field tells apply to keep the view's current value, and every field starts at
     * zero.
     */
    public static final class Config {
        private int digits = 0;
        private int pinDotColor = 0;
        private int spacingBetweenDotsPx = 0;
        private int animDuration = 0;

        @SuppressWarnings("unused")
        public Config() {
        }

        public final Config setDigits(@IntRange(from = 0, to = Integer.MAX_VALUE) int digits) {
            this.digits = digits;
            return this;
        }

        public final Config setPinDotColor(@ColorInt int pinDotColor) {
            this.pinDotColor = pinDotColor;
            return this;
        }

        public final Config setSpacingBetweenDotsPx(int spacingBetweenDotsPx) {
            this.spacingBetweenDotsPx = spacingBetweenDotsPx;
            return this;
        }

        public final Config setAnimDuration(
                @IntRange(from = 0, to = Integer.MAX_VALUE) int animDuration) {
            this.animDuration = animDuration;
            return this;
        }

    }


    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Focus, digit count, color and spacing are what onRestoreInstanceState needs to rebuild
        // and repaint the dots.
        savedState.focusPosition = this.focus;
        savedState.digits = this.digits;
        savedState.pinDotColor = this.pinDotColor;
        savedState.spacingBetweenDotsPx = this.spacingBetweenDotsPx;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        this.focus = savedState.focusPosition;
        this.digits = savedState.digits;
        this.pinDotColor = savedState.pinDotColor;
        this.spacingBetweenDotsPx = savedState.spacingBetweenDotsPx;

        // Dots are looked up by index, so they are rebuilt when the restored digits differ.
        if (getChildCount() != digits) {
            removeAllViews();
            setupAttributes(getContext());
        }
        // Runs even when no rebuild happened, so existing dots show the restored focus.
        restoreView();
    }

    private void restoreView() {
        for (int i = 0; i < digits; i++) {
            if (i < focus) {
                // Filled dots are set without fading, so restoring a full PIN shows the dots at
                // once and does not trigger the completion callback.
                setupFullView(i, false);
            } else {
                ImageSwitcher dotSwitcher = (ImageSwitcher) getChildAt(i);
                // Empty dots keep their current image and are only tinted again.
                if (pinDotColor != 0) {
                    setupVectorDrawableColor(getContext(), (ImageView) dotSwitcher.getCurrentView(),
                            pinDotColor);
                }
            }
        }
    }

    /**
     * Holds the view's PIN state across recreation alongside the base view state.
     */
    private static class SavedState extends BaseSavedState {

        @IntRange(from = 0, to = Integer.MAX_VALUE)
        private int focusPosition;

        @IntRange(from = 0, to = Integer.MAX_VALUE)
        private int digits;

        private int pinDotColor;
        private int spacingBetweenDotsPx;


        private SavedState(Parcel in) {
            super(in);
            // Values are read in the same order writeToParcel writes them; changing one order
            // without the other mixes up the fields.
            this.focusPosition = in.readInt();
            this.digits = in.readInt();
            this.pinDotColor = in.readInt();
            this.spacingBetweenDotsPx = in.readInt();
        }

        private SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.focusPosition);
            out.writeInt(this.digits);
            out.writeInt(this.pinDotColor);
            out.writeInt(this.spacingBetweenDotsPx);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
