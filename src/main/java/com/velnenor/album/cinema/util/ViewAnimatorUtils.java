/*
 * Builds fade-in and fade-out animations on a view's own ViewPropertyAnimator. Both share one
 * setup: the view is made visible, the platform short duration and a fast-out-slow-in curve are
 * applied, and a chosen visibility is set when the animation ends.
 */
package com.velnenor.album.cinema.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class ViewAnimatorUtils {

    /**
     * finalVisibility is applied on end, for example INVISIBLE to keep layout space or GONE to
     * free it.
     */
    public static ViewPropertyAnimator createFadeOutAnimator(final View view,
            final int finalVisibility) {
        ViewPropertyAnimator animator = view.animate();
        injectBaseAnimationProps(animator, view, finalVisibility);
        animator.alpha(0.0f);
        return animator;
    }

    public static ViewPropertyAnimator createFadeInAnimator(final View view) {
        final ViewPropertyAnimator animator = view.animate();
        injectBaseAnimationProps(animator, view, View.VISIBLE);
        animator.alpha(1.0f);
        return animator;
    }

    private static void injectBaseAnimationProps(final ViewPropertyAnimator animator,
            final View view, final int finalVisibility) {
        // Made visible first so that a fade-in from a hidden view is actually seen.
        view.setVisibility(View.VISIBLE);
        animator.setDuration(view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime));
        animator.setInterpolator(new FastOutSlowInInterpolator());
        // view.animate() returns the view's single animator, so this listener replaces any set
        // earlier.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                // A view set to GONE while animating stays GONE rather than being overwritten.
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(finalVisibility);
                }
            }
        });
    }
}
