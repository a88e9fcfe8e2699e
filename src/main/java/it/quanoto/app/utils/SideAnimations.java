package it.quanoto.app.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for moving a ViewFlipper forward: the next view comes in from the right while
 * the current one leaves to the left.
 */
public class SideAnimations {

	private static final long DURATION = 350;

	public static Animation inFromRightAnimation() {
		return slide(1f, 0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0f, -1f);
	}

	private static Animation slide(float fromX, float toX) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		a.setDuration(DURATION);
		a.setInterpolator(new AccelerateInterpolator());
		return a;
	}
}
