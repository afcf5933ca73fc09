/*
 * Shows one image full screen in a dialog and lets the user zoom, pan and swipe it away. onCreate
 * sets up the window and routes every touch on the image view through a ScaleGestureDetector, a
 * GestureDetector and the swipe handler. loadImage then fetches the image with Glide, and once it
 * or the placeholder is set, centerMatrix fits it. Pinch, pan and double-tap all edit one shared
 * Matrix, with clampMatrixOn keeping the image centred or edge to edge. Swipe-to-dismiss instead
 * moves the view itself through its translation, scale and alpha properties.
 */
package com.solrivo.blooddonors.ui.common;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.solrivo.blooddonors.R;

/**
 * A full-screen image preview dialog with:
 * - Pinch-to-zoom (up to 5x)
 * - Double-tap to toggle zoom
 * - Swipe-down (or up) to dismiss with vertical slide animation
 * - Background dimming that fades while swiping
 * - Smooth open/close animations
 */
public class ImagePreviewDialog extends Dialog {

    // ── Tunable constants ─────────────────────────────────────────────────────
    /** Maximum zoom factor allowed via pinch */
    private static final float MAX_ZOOM_FACTOR   = 5.0f;
    /**
     * Multiple of baseScale that a double-tap zooms to from the fit scale; with a baseScale of 0.4
     * the matrix scale becomes 1.0.
     */
    private static final float DOUBLE_TAP_ZOOM_FACTOR = 2.5f;
    /** How far a swipe must travel before dismissing (px) */
    private static final float SWIPE_DISMISS_THRESHOLD = 250f;

    // ── Singleton active dialog guard ─────────────────────────────────────────
    private static ImagePreviewDialog activeDialog = null;

    // ── Views ─────────────────────────────────────────────────────────────────
    private ImageView   ivPreview;
    private ImageView   btnClose;
    /**
     * Its alpha follows the open and close animations and the swipe progress, so it is the only
     * thing dimming the screen behind the image.
     */
    private View bgDimmer;
    /**
     * Faded out together with the close button when a swipe starts and faded back in on
     * spring-back; may be absent from the layout.
     */
    private View topScrim;
    /**
     * Its height sets both the swipe progress divisor and how far a dismissed image slides.
     */
    private FrameLayout rootLayout;

    // ── Gesture detectors ─────────────────────────────────────────────────────
    private ScaleGestureDetector scaleDetector;
    private GestureDetector      gestureDetector;

    // ── Transform matrices ────────────────────────────────────────────────────
    private final Matrix matrix      = new Matrix();
    private final Matrix matrixStart = new Matrix();  // matrix at scale-begin
    /**
     * Scratch buffer that getCurrentScale fills on every touch event instead of allocating a new
     * array.
     */
    private final float[] matrixValues = new float[9];

    // ── Base scale (fit-to-screen) ────────────────────────────────────────────
    private float baseScale = 1f;

    // ── Swipe state ───────────────────────────────────────────────────────────
    private float swipeStartX = 0f, swipeStartY = 0f;
    /**
     * Becomes true only after a mostly vertical drag of more than 30 px; while true, panning is
     * refused and the view follows the finger.
     */
    private boolean isSwiping = false;

    // ── Data ──────────────────────────────────────────────────────────────────
    private final String imageUrl;
    private String gender;

    // ─────────────────────────────────────────────────────────────────────────
    public ImagePreviewDialog(Context context, String imageUrl) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageUrl = imageUrl;
        this.gender = null;
    }

    public ImagePreviewDialog(Context context, String imageUrl, String gender) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageUrl = imageUrl;
        this.gender = gender;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays between
        // super.onCreate and the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_preview);
        setupWindow();

        rootLayout  = findViewById(R.id.rootLayout);
        bgDimmer    = findViewById(R.id.bgDimmer);
        ivPreview   = findViewById(R.id.ivPreviewImage);
        topScrim    = findViewById(R.id.topScrim);
        btnClose    = findViewById(R.id.btnClose);

        // ImageView uses the image matrix only with the MATRIX scale type; with any other type the
        // zoom and pan below would have no effect.
        ivPreview.setScaleType(ImageView.ScaleType.MATRIX);

        // Start invisible (for entry animation)
        ivPreview.setAlpha(0f);
        // These view-level scales are separate from the image matrix: the entry animation brings
        // them back to 1, while zoom lives entirely in the matrix.
        ivPreview.setScaleX(0.8f);
        ivPreview.setScaleY(0.8f);
        bgDimmer.setAlpha(0f);

        // Entry animation
        ivPreview.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        bgDimmer.animate()
                .alpha(1f)
                .setDuration(300)
                .start();

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dismissWithAnimation());
        }

        scaleDetector   = new ScaleGestureDetector(getContext(), new PinchZoomListener());
        gestureDetector = new GestureDetector(getContext(), new TapAndSwipeListener());

        // Every event goes to all three handlers. The scale detector runs first, so its
        // isInProgress state is already current when the swipe handler and onScroll check it.
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        ivPreview.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            handleSwipeToDismiss(event);
            // After the gesture ends, re-centre if zoomed out below the fit scale
            if ((event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                // Pinch can leave the scale as low as 0.8 × baseScale; on release this animates
                // back to the fit scale and centre.
                if (getCurrentScale() < baseScale && !isSwiping) {
                    animateMatrixToCenter();
                }
            }
            return true;
        });

        loadImage();
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            // Block screenshots and screen recording of the preview
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
            // A transparent window background leaves all dimming to bgDimmer, so fading it during
            // a swipe reveals the screen underneath.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            // Hide system bars immersively
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat insetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            // Hides both status and navigation bars; BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets an
            // edge swipe show them briefly without leaving immersive mode.
            if (insetsController != null) {
                insetsController.hide(WindowInsetsCompat.Type.systemBars());
                insetsController.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    // ── Image loading ────────────────────────────────────────────────────────

    private void loadImage() {
        // The same resource serves as the loading placeholder, the error image and the image shown
        // when there is no URL.
        int placeholderRes = R.drawable.bg_avatar_circle;
        if (gender != null) {
            if (gender.equalsIgnoreCase("male")) {
                // No gender-specific placeholder; the default is used
            } else if (gender.equalsIgnoreCase("female")) {
                // No gender-specific placeholder; the default is used
            }
        }

        // A null, empty or whitespace-only URL skips Glide and shows the placeholder directly.
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            Glide.with(getContext())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeholderRes)
                    .error(placeholderRes)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Posting runs the centring after Glide has set the error drawable and
                            // the view has been laid out; returning false lets Glide still put
                            // that drawable into the view.
                            ivPreview.post(() -> centerMatrix());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable res, Object model, Target<Drawable> target,
                                DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded drawable itself; the
                            // posted centring runs afterwards, once the new drawable's intrinsic
                            // size is available.
                            ivPreview.post(() -> centerMatrix());
                            return false;
                        }
                    })
                    .into(ivPreview);
        } else {
            ivPreview.setImageResource(placeholderRes);
            ivPreview.post(this::centerMatrix);
        }
    }

    /** Centre the image in the view at the fit-scale. */
    private void centerMatrix() {
        // Fits the drawable inside the view while keeping its aspect ratio. For example, a
        // 1080×1920 view and an 800×600 image give min(1.35, 3.2) = 1.35, a scaled size of
        // 1080×810 and a translation of (0, 555).
        Drawable d = ivPreview.getDrawable();
        if (d == null) return;

        float vw = ivPreview.getWidth();
        float vh = ivPreview.getHeight();
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();

        // Drawables without an intrinsic size report -1, and the view is 0×0 before layout; in
        // either case baseScale and the matrix are left as they were.
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) return;

        // Scale so image fits inside view (maintain aspect ratio)
        baseScale = Math.min(vw / dw, vh / dh);

        // Reset drops any earlier zoom or pan, so the result is the same no matter what matrix
        // came before.
        matrix.reset();
        matrix.postScale(baseScale, baseScale);

        float scaledW = dw * baseScale;
        float scaledH = dh * baseScale;
        matrix.postTranslate((vw - scaledW) / 2f, (vh - scaledH) / 2f);
        ivPreview.setImageMatrix(matrix);
    }

    // ── Swipe-to-dismiss ──────────────────────────────────────────────────────

    private void handleSwipeToDismiss(MotionEvent event) {
        // Raw screen coordinates are used because the view itself is translated during the swipe,
        // so view-relative positions would move with it.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swipeStartX = event.getRawX();
            swipeStartY = event.getRawY();
            isSwiping   = false;
            return;
        }

        // Only allow swipe when image is at base scale (not zoomed in)
        if (getCurrentScale() > baseScale * 1.01f || scaleDetector.isInProgress()) {
            // Zoomed in → disable swipe, let pinch/pan handle
            isSwiping = false;
            // The 1.01 margin keeps float rounding at the fit scale from counting as zoomed in; a
            // scale below baseScale still allows swiping.
            return;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getRawX() - swipeStartX;
            float dy = event.getRawY() - swipeStartY;

            // The swipe starts only past 30 px of vertical travel that outweighs horizontal
            // travel: dx=10, dy=40 starts it, while dx=50, dy=40 does not. After that, both axes
            // follow the finger.
            if (!isSwiping && Math.abs(dy) > 30 && Math.abs(dy) > Math.abs(dx)) {
                isSwiping = true;
                // hide close btn / HUD during swipe
                if (topScrim != null) topScrim.animate().alpha(0f).setDuration(150).start();
                if (btnClose != null) btnClose.animate().alpha(0f).setDuration(150).start();
            }

            if (isSwiping) {
                // Update image position
                ivPreview.setTranslationX(dx);
                ivPreview.setTranslationY(dy);

                // Shrink slightly + fade background
                float progress = Math.min(Math.abs(dy) / (rootLayout.getHeight() / 1.5f), 1f);
                // With a root height of 1800 the divisor is 1200, so dy=600 gives progress 0.5, a
                // view scale of 0.825 and dimmer alpha 0.5. At dy of 1200 or more, progress stops
                // at 1, giving a scale of 0.65.
                ivPreview.setScaleX(1f - 0.35f * progress);
                ivPreview.setScaleY(1f - 0.35f * progress);
                if (bgDimmer != null) bgDimmer.setAlpha(1f - progress);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isSwiping) {
                // The distance is measured again from the release point against the fixed 250 px
                // threshold, whatever the screen size.
                float dy = event.getRawY() - swipeStartY;
                if (Math.abs(dy) > SWIPE_DISMISS_THRESHOLD) {
                    // Dismiss: slide image off screen
                    float targetY = dy > 0 ? rootLayout.getHeight() : -rootLayout.getHeight();
                    // Slides one full root height in the direction of the swipe; dismiss runs only
                    // in the end action, so the whole slide is seen.
                    ivPreview.animate()
                            .translationY(targetY)
                            .alpha(0f)
                            .setDuration(250)
                            .withEndAction(this::dismiss)
                            .start();
                    if (bgDimmer != null) bgDimmer.animate().alpha(0f).setDuration(250).start();
                } else {
                    // Spring back
                    ivPreview.animate()
                            .translationX(0f).translationY(0f)
                            .scaleX(1f).scaleY(1f)
                            .setDuration(300).start();
                    // These animations return every property the swipe changed to its resting
                    // value, including the HUD faded out when the swipe began.
                    if (bgDimmer != null) bgDimmer.animate().alpha(1f).setDuration(300).start();
                    if (topScrim != null) topScrim.animate().alpha(1f).setDuration(300).start();
                    if (btnClose != null) btnClose.animate().alpha(1f).setDuration(300).start();
                }
                isSwiping = false;
            }
        }
    }

    // ── Pinch-to-zoom listener ────────────────────────────────────────────────

    private float getCurrentScale() {
        // Only MSCALE_X is read. Every change here is a uniform postScale, a translation or a
        // linear blend of such matrices, so the X scale is the overall zoom.
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private class PinchZoomListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true makes the detector go on to deliver onScale events for this gesture.
            matrixStart.set(matrix);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so it multiplies the
            // current scale. If the result leaves the bounds, the factor is recomputed to land
            // exactly on the bound. For example, with base 0.5 the maximum is 2.5, and a current
            // 2.4 × 1.1 = 2.64 becomes a factor of 2.5 / 2.4 ≈ 1.042.
            float factor    = detector.getScaleFactor();
            float currScale = getCurrentScale();
            float newScale  = currScale * factor;

            // Clamp: no smaller than 80 % of base, no larger than MAX_ZOOM_FACTOR × base
            float minScale  = baseScale * 0.8f;
            float maxScale  = baseScale * MAX_ZOOM_FACTOR;

            if (newScale < minScale) factor = minScale / currScale;
            if (newScale > maxScale) factor = maxScale / currScale;

            // Scaling about the focus point keeps the content under the fingers in place; clamping
            // afterwards may shift it to close gaps at the edges.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            clampMatrix();
            ivPreview.setImageMatrix(matrix);
            return true;
        }
    }

    // ── Pan + double-tap listener ─────────────────────────────────────────────

    private class TapAndSwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Only pan when zoomed in (not during pinch/swipe)
            if (scaleDetector.isInProgress() || isSwiping) return false;
            if (getCurrentScale() <= baseScale * 1.01f) return false;

            // distanceX and distanceY are the previous position minus the current one, so negating
            // them moves the image with the finger.
            matrix.postTranslate(-distanceX, -distanceY);
            clampMatrix();
            ivPreview.setImageMatrix(matrix);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float currScale = getCurrentScale();
            float targetScale;

            // The 1.1 margin means a scale only just above the fit still counts as unzoomed, so a
            // double-tap there zooms in rather than resetting.
            if (currScale > baseScale * 1.1f) {
                // Zoomed in → reset
                targetScale = baseScale;
            } else {
                // At base → zoom into tap point
                targetScale = baseScale * DOUBLE_TAP_ZOOM_FACTOR;
            }

            // This exact float comparison holds because targetScale was assigned from baseScale
            // itself in the branch above.
            if (targetScale == baseScale) {
                // Animate back to center
                animateMatrixToCenter();
                return true;
            }

            // The factor is relative to the current scale: base 0.5 and current 0.5 give a target
            // of 1.25 and a factor of 2.5, scaled about the tapped point.
            float factor = targetScale / currScale;
            Matrix targetMatrix = new Matrix(matrix);
            targetMatrix.postScale(factor, factor, e.getX(), e.getY());
            // Clamping the target before animating means the animation ends already in bounds
            // instead of jumping at the end.
            clampMatrixOn(targetMatrix);
            animateToMatrix(targetMatrix);
            return true;
        }
    }

    // ── Matrix clamping ───────────────────────────────────────────────────────

    /** Ensure the image doesn't drift off-screen. */
    private void clampMatrix() {
        clampMatrixOn(matrix);
    }

    /**
     * Clamp a matrix so the image stays within view bounds.
     * When the image is smaller than the view (zoomed out) it is centered.
     */
    private void clampMatrixOn(Matrix m) {
        // Maps the drawable's bounds through the matrix to get its on-screen rectangle, then
        // applies only a translation, never changing the scale.
        Drawable d = ivPreview.getDrawable();
        if (d == null) return;

        float vw = ivPreview.getWidth();
        float vh = ivPreview.getHeight();

        RectF imgRect = new RectF(0, 0,
                d.getIntrinsicWidth(),
                d.getIntrinsicHeight());
        m.mapRect(imgRect);

        float dx = 0, dy = 0;

        // Horizontal
        if (imgRect.width() <= vw) {
            // A narrower image is centred: with a 1080 view, width 800 and left 100, dx = 140 -
            // 100 = 40. A wider one moves only to close a gap, so width 2000 at left 50 gives dx =
            // -50.
            dx = (vw - imgRect.width()) / 2f - imgRect.left;
        } else {
            if (imgRect.left > 0) dx = -imgRect.left;
            else if (imgRect.right < vw) dx = vw - imgRect.right;
        }

        // Vertical
        if (imgRect.height() <= vh) {
            dy = (vh - imgRect.height()) / 2f - imgRect.top;
        } else {
            if (imgRect.top > 0) dy = -imgRect.top;
            else if (imgRect.bottom < vh) dy = vh - imgRect.bottom;
        }

        m.postTranslate(dx, dy);
    }

    // ── Animated matrix transitions ───────────────────────────────────────────

    private void animateMatrixToCenter() {
        Drawable d = ivPreview.getDrawable();
        if (d == null) return;

        float vw = ivPreview.getWidth();
        float vh = ivPreview.getHeight();
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // Reuses the stored baseScale rather than recomputing it, so this gives the same target as
        // centerMatrix for the drawable that was last centred.
        float scale = baseScale;

        Matrix target = new Matrix();
        target.postScale(scale, scale);
        target.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        animateToMatrix(target);
    }

    private void animateToMatrix(Matrix target) {
        // A copy of the current matrix is taken because the update listener writes into matrix
        // itself on every frame.
        Matrix start = new Matrix(matrix);
        float[] startVals  = new float[9];
        float[] targetVals = new float[9];
        start.getValues(startVals);
        target.getValues(targetVals);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(250);
        animator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            float[] interpolated = new float[9];
            for (int i = 0; i < 9; i++) {
                // Blending the nine values linearly is valid because both matrices hold only a
                // uniform scale and a translation, so every in-between frame is also a plain scale
                // and translation.
                interpolated[i] = startVals[i] + (targetVals[i] - startVals[i]) * t;
            }
            // Writing into the shared matrix means getCurrentScale and clamping see the in-between
            // values while the animation runs.
            matrix.setValues(interpolated);
            ivPreview.setImageMatrix(matrix);
        });
        animator.start();
    }

    // ── Close with animation ──────────────────────────────────────────────────

    private void dismissWithAnimation() {
        // Mirrors the entry animation in reverse; dismiss waits for the end action, so the fade
        // finishes first.
        ivPreview.animate()
                .alpha(0f).scaleX(0.8f).scaleY(0.8f)
                .setDuration(200)
                .withEndAction(this::dismiss)
                .start();
        if (bgDimmer != null) {
            bgDimmer.animate().alpha(0f).setDuration(200).start();
        }
    }

    // ── Static factory ────────────────────────────────────────────────────────

    /**
     * Show the full-screen image preview.
     *
     * @param context  a valid context (Activity preferred)
     * @param imageUrl image URL or null to show a placeholder
     */
    public static void show(Context context, String imageUrl) {
        // Delegates with a null gender.
        show(context, imageUrl, null);
    }

    /**
     * Show the full-screen image preview for a donor of the given gender.
     *
     * @param context  a valid context (Activity preferred)
     * @param imageUrl image URL or null to show a placeholder
     * @param gender   donor gender ("male" or "female"), or null
     */
    public static void show(Context context, String imageUrl, String gender) {
        // With a null context nothing is created or shown.
        if (context == null) return;
        // Only one preview is shown at a time; calls made while one is showing are ignored. One
        // left showing by a destroyed host (e.g. after rotation) has another context and no
        // longer blocks.
        if (activeDialog != null && activeDialog.isShowing()
                && ((android.content.ContextWrapper) activeDialog.getContext()).getBaseContext() == context) return;

        // Replaces the static reference even when an older dialog is still showing on another
        // context.
        activeDialog = new ImagePreviewDialog(context, imageUrl, gender);
        // Clears the static reference when this dialog is dismissed, whether by the close button,
        // a swipe or the back key, so the guard no longer blocks the next call.
        activeDialog.setOnDismissListener(d -> activeDialog = null);
        activeDialog.show();
    }
}
