/*
 * Runs fades and slides on panel views and passes the caller's listener, which may be null, to
 * them. Every in-method makes the view VISIBLE before it starts. fadeOut is the only one that
 * hides its view: at the end it is gone, with its alpha back at 1, so a later fadeIn or plain show
 * starts from a normal view. The slide-outs leave the view visible at its moved position, so
 * hiding it is up to the caller. The property-animator methods share one private starter, and the
 * view-animation methods share another.
 */
package com.pelverix.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The panels' show and hide animations: fades, and slides along x or y over a distance in
 * pixels. A view that comes in is made visible first; one that fades out is gone at the end.
 */
public class ViewAnimations {

    /**
     * Length in milliseconds of every property animation, except the fadeIn overload that takes
     * its own duration.
     */
    private static final long DURATION = 300;

    public static void fadeIn(View view, Animator.AnimatorListener listener) {
        fadeIn(view, listener, DURATION);
    }

    public static void fadeIn(View view, Animator.AnimatorListener listener, long duration) {
        view.setVisibility(View.VISIBLE);
        start(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f), duration, listener);
    }

    public static void fadeOut(final View view, Animator.AnimatorListener listener) {
        ObjectAnimator a = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        // This listener is added before the caller's one, so the view is already gone, with alpha
        // 1, when the caller's onAnimationEnd runs.
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
        start(a, DURATION, listener);
    }

    /**
     * distance is where the slide starts, relative to the view's laid-out place: for example, 300
     * moves it from 300 px to the right back to 0.
     */
    public static void slideInX(View view, float distance, Animator.AnimatorListener listener) {
        view.setVisibility(View.VISIBLE);
        start(ObjectAnimator.ofFloat(view, "translationX", distance, 0f), DURATION, listener);
    }

    public static void slideOutX(View view, float distance, Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(view, "translationX", 0f, distance), DURATION, listener);
    }

    public static void slideInY(View view, float distance, Animator.AnimatorListener listener) {
        view.setVisibility(View.VISIBLE);
        start(ObjectAnimator.ofFloat(view, "translationY", distance, 0f), DURATION, listener);
    }

    public static void slideOutY(View view, float distance, Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(view, "translationY", 0f, distance), DURATION, listener);
    }

    /**
     * Sets the duration before starting and skips a null listener.
     */
    private static void start(ObjectAnimator a, long duration, Animator.AnimatorListener listener) {
        a.setDuration(duration);
        if (listener != null) {
            a.addListener(listener);
        }
        a.start();
    }

    /**
     * The same fades as view animations, for callers that listen to those.
     */
    public static void fadeInAnimation(View view, Animation.AnimationListener listener, long duration) {
        view.setVisibility(View.VISIBLE);
        startAnimation(view, new AlphaAnimation(0f, 1f), listener, duration);
    }

    /**
     * Visibility is left as it is; hiding the view when the fade ends is up to the listener.
     */
    public static void fadeOutAnimation(View view, Animation.AnimationListener listener, long duration) {
        startAnimation(view, new AlphaAnimation(1f, 0f), listener, duration);
    }

    private static void startAnimation(View view, Animation a, Animation.AnimationListener listener, long duration) {
        a.setDuration(duration);
        a.setAnimationListener(listener);
        view.startAnimation(a);
    }
}
