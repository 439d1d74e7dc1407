/*
 * Animates a view between a small rotated square and a rounded, outlined rectangle behind a text
 * view. expandIn and collapseOut are mirror sequences. Both take the view's RelativeLayout params,
 * change that one object on every animation frame and apply it again. Each stage is a
 * ValueAnimator, and an AnimatorSet runs the stages one after another. createBackground builds a
 * fresh drawable for each frame that changes the background. The optional listener is called once
 * the whole set ends.
 */
package com.pelverix.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewTransitionUtil {

    /**
     * 阴影view先旋转放大，再展开为圆角矩形，最后显示文字
     *
     * @param shadowView 阴影view
     * @param textView 文字view
     * @param size 尺寸
     * @param duration 用于计算圆角半径和描边宽度
     * @param listener 动画结束回调
     */
    public static void expandIn(final View shadowView, final TextView textView,
                                final float size, int duration, final AnimEndListener listener) {

        // Side length of the square after the first stage. For example, a size of 100 gives 50.
        final float half = size / 2;
        // The cast requires the view's parent to be a RelativeLayout.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();

        ValueAnimator a1 = ValueAnimator.ofFloat(0, 90);
        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                shadowView.setRotation(v);
                // Maps the angle onto 0..1 so the square grows while it turns. At 45 degrees with
                // a half of 50, the side is round(50 × 0.5) = 25.
                float factor = v / 90f;
                params.width = Math.round(half * factor);
                params.height = Math.round(half * factor);
                shadowView.setLayoutParams(params);
            }
        });

        // duration sets shapes here, not time. For example, 80 gives a corner radius of 20 and a
        // stroke of 4. Below 20, the stroke is 0 by integer division.
        final int halfRadius = duration / 4;
        final int rectLeftSize = duration / 20;
        final int color = Color.parseColor("#ffae00");

        // Extra width the rectangle gains. A text width of 300 with a half of 50 gives 250, so the
        // final width is 50 + 250 = 300. The value is read once, when the method is called.
        final int rectTop = Math.round(textView.getWidth() - half);

        ValueAnimator a2 = ValueAnimator.ofFloat(0, 1);
        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A square turned 90 degrees looks the same as an unturned one, so the rotation
                // can be cleared before the rectangle grows.
                shadowView.setRotation(0);
                float v = (float) animation.getAnimatedValue();
                // Height grows from half to the full size, and width grows from half to half +
                // rectTop.
                params.height = Math.round(half + half * v);
                params.width = Math.round(half + rectTop * v);

                shadowView.setLayoutParams(params);

                float radius = halfRadius * v;
                // A fill of 0 is fully transparent, so only the outline shows while the corners
                // round up to halfRadius.
                shadowView.setBackgroundDrawable(createBackground(radius, 0, color, rectLeftSize));
            }
        });

        ValueAnimator a3 = ValueAnimator.ofFloat(0, 1);
        a3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Makes the text visible on the first frame of the last stage.
                if (textView.getVisibility() == View.INVISIBLE) {
                    textView.setVisibility(View.VISIBLE);
                }
                // Slides the text up from half below its place while it fades in.
                textView.setTranslationY(half - half * value);
                textView.setAlpha(value);

                // The fill alpha rises from 0 to 255 in step with the text alpha, until the fill
                // matches the outline color.
                int finalColor = Color.argb(Math.round(255 * value),
                        Color.red(color), Color.green(color), Color.blue(color));
                Drawable drawable = createBackground(halfRadius, finalColor, color, rectLeftSize);
                shadowView.setBackgroundDrawable(drawable);
            }
        });

        AnimatorSet set = new AnimatorSet();

        set.play(a1);
        set.play(a2).after(a1);
        set.play(a3).after(a2);

        // An AnimatorSet applies its duration to each child, so each stage lasts 300 ms, about 900
        // ms in total.
        set.setDuration(300);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Passing a null listener is allowed.
                if (listener != null)
                    listener.animEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * 隐藏文字并收起阴影view，最后旋转缩小
     *
     * @param shadowView 阴影view
     * @param textView 文字view
     * @param duration 用于计算圆角半径和描边宽度
     * @param size 尺寸
     * @param listener 动画结束回调
     */
    public static void collapseOut(final View shadowView,
                                   final TextView textView,
                                   int duration,
                                   final float size,
                                   final AnimEndListener listener) {

        final float half = size / 2;

        final int halfRadius = duration / 4;

        final int rectTop = Math.round(textView.getWidth() - half);
        final int rectLeftSize = duration / 20;
        final int color = Color.parseColor("#ffae00");

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();

        // Runs the second and third expand stages backwards at the same time. The text fades and
        // drops, the fill fades, the corners flatten and the rectangle shrinks back to the half
        // square.
        ValueAnimator a1 = ValueAnimator.ofFloat(1, 0);
        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                textView.setAlpha(v);
                textView.setTranslationY(half - half * v);

                float radius = halfRadius * v;

                int finalColor = Color.argb(Math.round(255 * v),
                        Color.red(color), Color.green(color), Color.blue(color));
                Drawable drawable = createBackground(radius, finalColor, color, rectLeftSize);

                shadowView.setBackgroundDrawable(drawable);
                // The parts are rounded separately, so at v = 0 both sides equal round(half), for
                // example 50.
                params.width = Math.round(rectTop * v) + Math.round(half);
                params.height = Math.round(half * v) + Math.round(half);
                shadowView.setLayoutParams(params);
            }
        });

        // Turns the opposite way from expandIn.
        ValueAnimator a2 = ValueAnimator.ofFloat(0, -90); //旋转
        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                shadowView.setRotation(v);
                // Turns the angle into 0..1. At -45 degrees with a half of 50, the side is
                // round(50 − 25) = 25, and it reaches 0 at -90.
                v = Math.abs(v / 90);

                params.width = Math.round(half - half * v);
                params.height = params.width;
                shadowView.setLayoutParams(params);
            }
        });

        AnimatorSet set = new AnimatorSet();

        set.play(a1);
        set.play(a2).after(a1);

        // Each of the two stages lasts 300 ms.
        set.setDuration(300);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.animEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Each call builds a new drawable with the given corner radius, fill and outline. A fill of 0
     * leaves only the outline visible.
     */
    private static Drawable createBackground(float radius, int fillColor, int strokeColor, int strokeSize) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeSize, strokeColor);
        return drawable;
    }

}
