package com.valvilio.android.customer.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds animators; none is started here.
 */
public class AnimatorUtil {

    /**
     * Alpha from 0 to 1.
     */
    public Animator fadeIn(View view, long duration) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(duration);
    }

    /**
     * Scales X and Y together from one factor to another.
     */
    public Animator scale(View view, long duration, float from, float to) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)).setDuration(duration);
    }

    /**
     * Background colour from one colour int to another.
     */
    public Animator changeColor(View view, int fromColor, int toColor, long duration) {
        return ObjectAnimator.ofArgb(view, "backgroundColor", fromColor, toColor).setDuration(duration);
    }

    /**
     * One animator per view: it rises by distance pixels into place while fading in, each view
     * starting delay ms after the one before. The views are hidden and lowered at once, so they
     * do not show before their animator starts.
     */
    public List<Animator> translateUpFadeInMultiple(float distance, long duration, long delay, View... views) {
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view == null) {
                continue;
            }
            view.setAlpha(0f);
            view.setTranslationY(distance);
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, distance, 0f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)).setDuration(duration);
            animator.setStartDelay(delay * i);
            animators.add(animator);
        }
        return animators;
    }
}
