/*
 * Runs a 300 ms vertical card flip between two views, driven by one ValueAnimator going from 0 to
 * 90: outView turns away about its X axis while inView turns in to take its place. flipForward
 * sends outView upward and brings inView in from below, and flipBackward mirrors this downward.
 * Both views are made visible when the animation starts, and the optional callback runs when it
 * ends.
 */
package app.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public class FlipAnimator {
    // 前进
    public static void flipForward(final View outView, final View inView, final FlipCallback callback){
        // deg sweeps from 0 to 90, with outView's angle following deg and inView's following 90
        // minus deg. So inView is edge-on at the start and outView is edge-on at the end.
        ValueAnimator anim = ValueAnimator.ofFloat(0,90);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float deg = (float) animation.getAnimatedValue();

                outView.setPivotX(outView.getWidth()/2);
                outView.setPivotY(outView.getHeight());
                outView.setRotationX(deg);
                // The shift grows linearly with the angle: for a height of 800 at deg 45 the out
                // view moves up 400, and at 90 it has moved a full height.
                float deg1 = outView.getHeight()*deg/90;
                outView.setTranslationY(-deg1);

                inView.setPivotX(inView.getWidth()/2);
                inView.setPivotY(0);
                // inView starts a full height below with rotation -90 and reaches translation 0
                // and rotation 0 at the end; at deg 45 and height 800 it sits 400 below, tilted
                // -45.
                float deg2 = inView.getHeight() - deg/90*inView.getHeight();
                inView.setRotationX(-(90 - deg));
                inView.setTranslationY(deg2);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                outView.setVisibility(View.VISIBLE);
                inView.setVisibility(View.VISIBLE);
            }

            // Android also calls onAnimationEnd after a cancel, so the callback runs then too; the
            // views keep their last rotation and translation, and nothing here resets them.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    //后退
    public static void flipBackward(final View outView, final View inView, final FlipCallback callback){
        ValueAnimator anim = ValueAnimator.ofFloat(0,90);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float deg = (float) animation.getAnimatedValue();
                float degExtra = deg/90;

                outView.setPivotX(outView.getWidth()/2);
                // A top pivot with negative rotation and a downward shift mirrors flipForward's
                // bottom pivot and upward shift.
                outView.setPivotY(0);
                outView.setRotationX(-deg);
                outView.setTranslationY(outView.getHeight()*degExtra);

                inView.setPivotX(inView.getWidth()/2);
                inView.setPivotY(inView.getHeight());
                inView.setRotationX(90 - deg);
                inView.setTranslationY(-(inView.getHeight() - degExtra*inView.getHeight()));
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inView.setVisibility(View.VISIBLE);
                outView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.setDuration(300);
        anim.start();
    }
}
