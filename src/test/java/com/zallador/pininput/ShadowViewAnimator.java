package com.zallador.pininput;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator's real code run: Robolectric's own shadow keeps a child index of its own, so
 * ImageSwitcher would fill the hidden ImageView.
 */
@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
