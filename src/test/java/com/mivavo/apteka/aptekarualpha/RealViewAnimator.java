package com.mivavo.apteka.aptekarualpha;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (under the app's flippers) run its own code. Robolectric's default shadow
 * keeps a displayed child of its own, so views removed from a flipper leave it pointing past its
 * end, and it never starts the flip animations whose end the flippers act on.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
