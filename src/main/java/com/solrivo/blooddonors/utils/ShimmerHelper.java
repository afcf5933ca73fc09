package com.solrivo.blooddonors.utils;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A programmatic shimmer/skeleton loading effect.
 * Pulses alpha on any views tagged with "shimmer" or manually added views.
 *
 * Usage:
 *   ShimmerHelper shimmer = new ShimmerHelper().attach(container);
 *   shimmer.addView(someView);
 *   shimmer.start();  // call when loading starts
 *   shimmer.stop();   // call when loading finished
 */
public class ShimmerHelper {

    private final List<View> shimmerViews = new ArrayList<>();
    private ValueAnimator animator;

    /** Auto-discover all views tagged with "shimmer" in a container tree */
    public ShimmerHelper attach(ViewGroup container) {
        collectViews(container);
        return this;
    }

    private void collectViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() != null && child.getTag().equals("shimmer")) {
                shimmerViews.add(child);
            } else if (child instanceof ViewGroup) {
                collectViews((ViewGroup) child);
            }
        }
    }

    public ShimmerHelper addView(View view) {
        shimmerViews.add(view);
        return this;
    }

    public void start() {
        if (animator != null && animator.isRunning()) return;

        animator = ValueAnimator.ofFloat(0.3f, 1.0f, 0.3f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(anim -> {
            float alpha = (float) anim.getAnimatedValue();
            for (View v : shimmerViews) {
                if (v != null) v.setAlpha(alpha);
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        for (View v : shimmerViews) {
            if (v != null) v.setAlpha(1f);
        }
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }
}
