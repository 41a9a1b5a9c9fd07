package com.welvotra.dairyqueen.mydq.libdroid.tools;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * A nineoldandroids animator listener that runs an action when the animation ends (cancelled
 * animations end too).
 */
public class EndActionAnimatorListener extends AnimatorListenerAdapter {

	private final Runnable endAction;

	public EndActionAnimatorListener(Runnable endAction) {
		this.endAction = endAction;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		endAction.run();
	}
}
