package app.anim;

/**
 * Told when a flip of FlipAnimator has ended.
 */
public interface FlipCallback {
    void onFinished();
}
