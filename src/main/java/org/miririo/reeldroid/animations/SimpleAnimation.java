/*
 * Builds the horizontal slides used when a ViewFlipper changes page. Each slide moves by whole
 * parent widths over 300 ms, with an accelerating interpolator.
 */
package org.miririo.reeldroid.animations;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for the ViewFlippers: a page moves in or out by its own width.
 */
public class SimpleAnimation {
	private static final int DURATION = 300;

	public static Animation inFromRightAnimation() {
		return slide(+1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, +1.0f);
	}

	private static Animation slide(float fromX, float toX) {
		// Offsets are fractions of the parent's width. For example, inFromRight runs from +1.0,
		// which is one width to the right, to 0, its resting place. Y stays at 0 at both ends.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		a.setDuration(DURATION);
		a.setInterpolator(new AccelerateInterpolator());
		return a;
	}
}
