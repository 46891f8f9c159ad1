/*
 * Robolectric tests that drive PinInputView inside a real activity. setUp builds the view from an
 * attribute set, runs onFinishInflate through reflection as inflation would, makes it the content
 * view and drains the main looper. Each test then moves the focus, applies configs or saves and
 * restores state. It checks the dots' drawables, tints, padding, animation durations, the focus
 * count and how often the pin listener was called.
 */
package com.zallador.pininput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.zallador.pininput.interfaces.OnPinListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PinInputViewTest {

    private Activity activity;
    private PinInputView view;
    /**
     * JUnit makes a new test instance for each test method, so this count starts at 0 in every
     * test.
     */
    private int entered;
    private final OnPinListener counter = () -> entered++;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so setContentView attaches
        // views to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = inflate(layout());
        view.setPinEnteredListener(counter);
    }

    /**
     * The "#ff0000ff" colour is opaque blue, matching the Color.BLUE that the tests assert, along
     * with 4 dots, 10 px spacing and 300 ms animations.
     */
    private static AttributeSet layout() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.digits, "4")
                .addAttribute(R.attr.pinDotColor, "#ff0000ff")
                .addAttribute(R.attr.spacingBetweenDots, "10px")
                .addAttribute(R.attr.animDuration, "300")
                .build();
    }

    /** Finishes the inflation as LayoutInflater does and shows the view. */
    private PinInputView inflate(AttributeSet attrs) throws Exception {
        // The constructor only reads attributes; without the onFinishInflate call below no dots
        // would be built.
        PinInputView inflated = new PinInputView(activity, attrs);
        // onFinishInflate is protected and declared on View; Method.invoke dispatches virtually,
        // so PinInputView's override runs.
        Method finish = View.class.getDeclaredMethod("onFinishInflate");
        finish.setAccessible(true);
        finish.invoke(inflated);
        show(inflated);
        return inflated;
    }

    private void show(PinInputView shown) {
        activity.setContentView(shown);
        // idle(0) runs the tasks that are already due, such as those posted while attaching,
        // without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs one 16 ms frame at a time, for a paused Choreographer. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            idle(16);
        }
    }

    private static ImageView dot(PinInputView of, int i) {
        // Each child is an ImageSwitcher, and only its current view holds the displayed image; the
        // other ImageView holds the outgoing one.
        return (ImageView) ((ImageSwitcher) of.getChildAt(i)).getCurrentView();
    }

    /** Checks each dot's drawable, by the count of full ones, and its tint. */
    private static void assertDots(PinInputView of, int digits, int full, int color) {
        assertEquals(digits, of.getChildCount());
        for (int i = 0; i < digits; i++) {
            ImageView dot = dot(of, i);
            // With full = 1, dot 0 must come from ic_pin_full and dots 1 to 3 from ic_pin_empty.
            assertEquals("dot " + i, i < full ? R.drawable.ic_pin_full : R.drawable.ic_pin_empty,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
            // A colour of 0 means no filter is expected; PorterDuffColorFilter compares by colour
            // and mode.
            assertEquals(color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                    dot.getDrawable().getColorFilter());
        }
    }

    private static void assertSpacingAndDuration(PinInputView of, int spacing, long duration) {
        for (int i = 0; i < of.getChildCount(); i++) {
            ImageSwitcher dot = (ImageSwitcher) of.getChildAt(i);
            // Spacing goes between dots: the first dot has no left padding.
            assertEquals(i == 0 ? 0 : spacing, dot.getPaddingLeft());
            assertEquals(duration, dot.getInAnimation().getDuration());
            assertEquals(duration, dot.getOutAnimation().getDuration());
        }
    }

    @Test
    public void showsEmptyDotsFromAttributesOrDefaults() throws Exception {
        assertDots(view, 4, 0, Color.BLUE);
        assertSpacingAndDuration(view, 10, 300);
        // The tint stays on these dots' drawables.
        assertNull(AppCompatResources.getDrawable(activity, R.drawable.ic_pin_empty).getColorFilter());

        // Only digits are given, so the missing colour leaves the dots untinted and spacing and
        // duration come from the library's resources.
        PinInputView plain = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.digits, "2").build());
        assertDots(plain, 2, 0, 0);
        assertSpacingAndDuration(plain,
                activity.getResources().getDimensionPixelSize(R.dimen.pin_input_pin_switcher_margin_horizontal),
                activity.getResources().getInteger(R.integer.pin_input_pin_switcher_anim_duration));
    }

    @Test
    public void moveFocusForwardFillsTheNextDotUntilAllAreFull() throws Exception {
        view.moveFocusForward();
        assertEquals(1, view.getFocus());
        assertDots(view, 4, 1, Color.BLUE);
        // The dot that was just filled runs the switch animation with the 300 ms duration from the
        // layout.
        assertEquals(300, dot(view, 0).getAnimation().getDuration());

        // Five more calls on four dots: the focus stops at 4 instead of going past the count.
        for (int i = 0; i < 5; i++) {
            view.moveFocusForward();
        }
        assertEquals(4, view.getFocus());
        assertDots(view, 4, 4, Color.BLUE);

        // With no attributes there are no dots, and moving forward then throws.
        PinInputView empty = inflate(null);
        assertEquals(0, empty.getChildCount());
        assertThrows(IllegalArgumentException.class, empty::moveFocusForward);
    }

    @Test
    public void fullPinIsReportedOnceAfterTheLastFade() {
        for (int i = 0; i < 4; i++) {
            view.moveFocusForward();
        }
        // The full pin is not reported at once, only after the fade has had time to end.
        assertEquals(0, entered);
        idle(1000);
        assertEquals(1, entered);

        // Emptying a dot and waiting does not report a second time.
        view.moveFocusBack();
        idle(1000);
        assertEquals(1, entered);

        // A null listener is accepted; filling the pin again reports nothing and does not throw.
        view.setPinEnteredListener(null);
        view.moveFocusForward();
        idle(1000);
        assertEquals(1, entered);
    }

    @Test
    public void moveFocusBackEmptiesTheLastFilledDot() {
        view.moveFocusForward();
        view.moveFocusForward();
        view.moveFocusBack();
        assertEquals(1, view.getFocus());
        assertDots(view, 4, 1, Color.BLUE);

        // At focus 0 a further moveFocusBack keeps it at 0.
        view.moveFocusBack();
        view.moveFocusBack();
        assertEquals(0, view.getFocus());
        assertDots(view, 4, 0, Color.BLUE);
    }

    @Test
    public void resetInputEmptiesEveryDotSilently() {
        for (int i = 0; i < 4; i++) {
            view.moveFocusForward();
        }
        // Reset comes before the last fade ends, and the report that was pending is not made.
        view.resetInput();
        idle(1000);
        assertEquals(0, view.getFocus());
        assertDots(view, 4, 0, Color.BLUE);
        assertEquals(0, entered);
    }

    @Test
    public void applyRebuildsTheDotsAndKeepsTheFocus() {
        // A view made in code has no dots until a config is applied.
        PinInputView coded = new PinInputView(activity);
        show(coded);
        assertEquals(0, coded.getChildCount());

        coded.apply(new PinInputView.Config().setDigits(3).setPinDotColor(Color.RED)
                .setSpacingBetweenDotsPx(7).setAnimDuration(50));
        assertDots(coded, 3, 0, Color.RED);
        assertSpacingAndDuration(coded, 7, 50);

        coded.moveFocusForward();
        // A config that only sets digits keeps the earlier colour, spacing and duration and the
        // focus of 1.
        coded.apply(new PinInputView.Config().setDigits(5));
        assertEquals(1, coded.getFocus());
        assertDots(coded, 5, 1, Color.RED);
        assertSpacingAndDuration(coded, 7, 50);

        // Fewer digits than filled dots: focus follows the count, so deleting still works.
        for (int i = 0; i < 4; i++) {
            coded.moveFocusForward();
        }
        // Focus is 5 here after four more moves on five dots; with 2 digits it drops to 2, and one
        // step back leaves dot 0 full.
        coded.apply(new PinInputView.Config().setDigits(2));
        assertEquals(2, coded.getFocus());
        coded.moveFocusBack();
        assertDots(coded, 2, 1, Color.RED);
    }

    @Test
    public void startFailAnimationShakesAndReturnsToPlace() {
        // Frames come only as the clock is advanced, so the shake can be seen on its way.
        ShadowChoreographer.setPaused(true);
        // An array so the anonymous listener can set a flag the test reads.
        boolean[] ended = {false};
        view.startFailAnimation(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });
        // Ten frames are 160 ms, so the shake is still under way.
        frames(10);
        assertNotEquals(0f, view.getTranslationX(), 0f);
        assertFalse(ended[0]);

        // After 960 ms in all the view is back at translation 0 and the end callback has run.
        frames(50);
        assertEquals(0f, view.getTranslationX(), 0f);
        assertTrue(ended[0]);
    }

    @Test
    public void savedStateIsRestoredIntoTheSameLayout() throws Exception {
        // State is stored in the SparseArray under the view id, so both views need the same id.
        view.setId(1);
        // Colour and spacing are changed at runtime, so only saved state can bring them back into
        // a view built from the layout.
        view.apply(new PinInputView.Config().setPinDotColor(Color.GREEN).setSpacingBetweenDotsPx(9));
        for (int i = 0; i < 4; i++) {
            view.moveFocusForward();
        }
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);
        // Through a Parcel, as after the process was ended.
        Parcel parcel = Parcel.obtain();
        // Writing and reading through a Parcel checks that the saved state really parcels.
        parcel.writeSparseArray(state);
        parcel.setDataPosition(0);
        state = parcel.readSparseArray(PinInputView.class.getClassLoader(), Parcelable.class);

        PinInputView restored = inflate(layout());
        restored.setId(1);
        restored.setPinEnteredListener(counter);
        // Cleared so that only reports from the restored view are counted.
        entered = 0;
        restored.restoreHierarchyState(state);
        assertEquals(4, restored.getFocus());
        assertDots(restored, 4, 4, Color.GREEN);
        for (int i = 0; i < 4; i++) {
            // Restored dots are shown without animating.
            assertNull(dot(restored, i).getAnimation());
        }
        idle(1000);
        // Restoring a full pin does not report it.
        assertEquals(0, entered);

        // An empty config keeps the restored spacing of 9 and the layout's 300 ms duration.
        restored.apply(new PinInputView.Config());
        assertSpacingAndDuration(restored, 9, 300);

        // Digits raised at runtime: the layout's view gets as many dots again.
        restored.apply(new PinInputView.Config().setDigits(6));
        // The saved state now holds 6 digits, while the layout used for recreating has 4.
        restored.saveHierarchyState(state);
        PinInputView recreated = inflate(layout());
        recreated.setId(1);
        recreated.restoreHierarchyState(state);
        assertEquals(4, recreated.getFocus());
        assertDots(recreated, 6, 4, Color.GREEN);
        // The fifth dot can still be filled, so the extra dots work like the others.
        recreated.moveFocusForward();
        assertDots(recreated, 6, 5, Color.GREEN);
    }
}
