/*
 * Builds two matching slide animations, each lasting 350 ms with an accelerating interpolator. One
 * moves a view in from one full parent width to the right to its resting place, and the other
 * moves it from rest one full width out to the left. Offsets are fractions of the parent's size.
 */
package com.belroza.android.lib;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {
	public static Animation createTranslateFromRight() {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		anim.setDuration(350);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
	
	public static Animation createTranslateToLeft() {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		anim.setDuration(350);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}
}
