/*
 * Plays a timed splash animation and then opens the onboarding or main screen. If no language is
 * saved yet, it first opens language selection and rebuilds itself when one is confirmed. The
 * steps form a chain: after the first layout pass, each step schedules the next on one main-thread
 * Handler with postDelayed. From the layout post onward, goNext runs after
 * 300+1000+200+300+300+400+1200 = 3700 ms. bindViews must run before any step, and onDestroy
 * empties the handler so no pending step or dot cycle outlives the activity.
 */
package com.solrivo.blooddonors.ui.splash;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.ui.BaseActivity;
import com.solrivo.blooddonors.ui.language.LanguageSelectionActivity;
import com.solrivo.blooddonors.ui.main.MainActivity;
import com.solrivo.blooddonors.ui.onboarding.OnboardingActivity;
import com.solrivo.blooddonors.utils.LanguageHelper;

public class SplashActivity extends BaseActivity {

    private View    viewBottomHalf;
    private View    viewRedFlow;
    private ImageView bloodDrop;
    private ImageView ivSplat;
    private ImageView ivWave;
    private View    ripple1;
    private View    ripple2;
    private View    cardLogo;
    private View    viewLogoBloodFill;
    private LinearLayout textContainer;
    private LinearLayout layoutBottom;
    private View    dot1;
    private View    dot2;
    private View    dot3;

    /**
     * Every delayed step and the repeating dot loop go through this one handler, so a single
     * removeCallbacksAndMessages(null) in onDestroy cancels all of them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Request code for the language screen; onActivityResult matches on it to tell that result
     * apart.
     */
    private static final int REQ_LANGUAGE = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No language chosen yet: ask first, the splash restarts once one is picked
        String saved = LanguageHelper.getSavedLanguage(this);
        // Both null and an empty string count as no choice. The return skips setContentView, so no
        // views are bound and no animation step is ever scheduled in this instance.
        if (saved == null || saved.isEmpty()) {
            startActivityForResult(
                    new Intent(this, LanguageSelectionActivity.class), REQ_LANGUAGE);
            return;
        }

        setContentView(R.layout.activity_splash);
        setupStatusBar();
        bindViews();

        // Posting to the view defers this until after layout. That matters because step1_dropFall
        // reads the drop's measured height and top. With a 2400 px tall display, the bottom half
        // is set to 1200 px.
        viewBottomHalf.post(() -> {
            int screenH = getResources().getDisplayMetrics().heightPixels;
            ViewGroup.LayoutParams p = viewBottomHalf.getLayoutParams();
            p.height = screenH / 2;
            viewBottomHalf.setLayoutParams(p);

            handler.postDelayed(this::step1_dropFall, 300);
        });
    }

    // Colours the status bar and clears the light-status-bar flag so its icons stay light
    private void setupStatusBar() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.splash_bg));
        // From API 30 the light-icon bit is cleared through WindowInsetsController; older versions
        // clear the same bit from the decor view's flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decor = getWindow().getDecorView();
            if (decor != null) {
                WindowInsetsController ic = decor.getWindowInsetsController();
                if (ic != null)
                    ic.setSystemBarsAppearance(0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else {
            int f = getWindow().getDecorView().getSystemUiVisibility();
            // Masking with the inverted flag removes only the light-status-bar bit and keeps every
            // other visibility flag already set.
            getWindow().getDecorView().setSystemUiVisibility(
                    f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void bindViews() {
        viewBottomHalf    = findViewById(R.id.viewBottomHalf);
        viewRedFlow       = findViewById(R.id.viewRedFlow);
        bloodDrop         = findViewById(R.id.bloodDrop);
        ivSplat           = findViewById(R.id.ivSplat);
        ivWave            = findViewById(R.id.ivWave);
        ripple1           = findViewById(R.id.ripple1);
        ripple2           = findViewById(R.id.ripple2);
        cardLogo          = findViewById(R.id.cardLogo);
        viewLogoBloodFill = findViewById(R.id.viewLogoBloodFill);
        textContainer     = findViewById(R.id.textContainer);
        layoutBottom      = findViewById(R.id.layoutBottom);
        dot1              = findViewById(R.id.dot1);
        dot2              = findViewById(R.id.dot2);
        dot3              = findViewById(R.id.dot3);
    }

    private void step1_dropFall() {
        int screenH   = getResources().getDisplayMetrics().heightPixels;
        float startY  = 0f;
        // The translation moves the drop from its laid-out top so its centre lands at half the
        // screen height. For example, with a 2000 px screen, a 100 px drop and a 200 px top, endY
        // = 1000 - 50 - 200 = 750.
        float endY    = screenH / 2f - bloodDrop.getHeight() / 2f - bloodDrop.getTop();

        bloodDrop.setAlpha(0f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(bloodDrop, "alpha", 0f, 1f);
        fadeIn.setDuration(200);

        ObjectAnimator fall = ObjectAnimator.ofFloat(bloodDrop, "translationY", startY, endY);
        fall.setDuration(1000);
        // An accelerating curve speeds the drop up as it falls, like gravity.
        fall.setInterpolator(new AccelerateInterpolator(1.6f));

        AnimatorSet fallSet = new AnimatorSet();
        fallSet.playTogether(fadeIn, fall);
        fallSet.start();

        // The 1000 ms delay equals the fall duration, so the impact starts as the drop arrives.
        handler.postDelayed(this::step2_impact, 1000);
    }

    private void step2_impact() {
        ObjectAnimator fadeDrop = ObjectAnimator.ofFloat(bloodDrop, "alpha", 1f, 0f);
        fadeDrop.setDuration(100);
        fadeDrop.start();

        // The splat is reset to fully opaque and zero scale so each run grows it from nothing.
        ivSplat.setAlpha(1f);
        ivSplat.setScaleX(0f);
        ivSplat.setScaleY(0f);

        // Keyframes peak at 1.2 and settle at 1, and the overshoot interpolator exaggerates the
        // bounce further.
        ObjectAnimator sx = ObjectAnimator.ofFloat(ivSplat, "scaleX", 0f, 1.2f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(ivSplat, "scaleY", 0f, 1.2f, 1f);
        AnimatorSet splatSet = new AnimatorSet();
        splatSet.playTogether(sx, sy);
        splatSet.setDuration(350);
        splatSet.setInterpolator(new OvershootInterpolator(2f));
        splatSet.start();

        // The fade starts at 500 ms, after the 350 ms splat pop has finished.
        handler.postDelayed(() -> {
            ObjectAnimator fadeOutSplat = ObjectAnimator.ofFloat(ivSplat, "alpha", 1f, 0f);
            fadeOutSplat.setDuration(250);
            fadeOutSplat.start();
        }, 500);

        animateRipple(ripple1, 0);
        animateRipple(ripple2, 250);

        // The logo starts 200 ms after impact, while the ripples are still expanding.
        handler.postDelayed(this::step3_logoReveal, 200);
    }

    private void animateRipple(View ripple, long delay) {
        // Alpha is zeroed first so a delayed ripple stays hidden until its own animation begins.
        // The ripple then grows from half size to double while fading from 0.6 to nothing over 900
        // ms.
        ripple.setAlpha(0f);
        ripple.setScaleX(0.5f);
        ripple.setScaleY(0.5f);

        ObjectAnimator alpha  = ObjectAnimator.ofFloat(ripple, "alpha",  0.6f, 0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(ripple, "scaleX", 0.5f, 2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(ripple, "scaleY", 0.5f, 2f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, scaleX, scaleY);
        set.setDuration(900);
        set.setStartDelay(delay);
        set.setInterpolator(new DecelerateInterpolator(1.5f));
        set.start();
    }

    private void step3_logoReveal() {
        cardLogo.setAlpha(0f);
        cardLogo.setScaleX(0.6f);
        cardLogo.setScaleY(0.6f);

        ObjectAnimator fs = ObjectAnimator.ofFloat(cardLogo, "alpha",  0f, 1f);
        ObjectAnimator sx = ObjectAnimator.ofFloat(cardLogo, "scaleX", 0.6f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(cardLogo, "scaleY", 0.6f, 1f);
        AnimatorSet logoSet = new AnimatorSet();
        logoSet.playTogether(fs, sx, sy);
        logoSet.setDuration(400);
        logoSet.setInterpolator(new OvershootInterpolator(1.5f));
        logoSet.start();

        // The fill starts at 420 ms, just after the 400 ms logo pop, while the red flow starts
        // sooner at 300 ms.
        handler.postDelayed(this::step3b_logoBloodFill, 420);
        handler.postDelayed(this::step4_redFlowRise, 300);
    }

    private void step3b_logoBloodFill() {
        // findViewById gives null when the layout has no view with this id, and then the fill step
        // does nothing.
        if (viewLogoBloodFill == null) return;

        // Converts 110 dp to pixels; at density 3.0 the fill grows to 330 px.
        int fillH = (int) (110 * getResources().getDisplayMetrics().density);

        ValueAnimator fill = ValueAnimator.ofInt(0, fillH);
        fill.setDuration(600);
        fill.setInterpolator(new DecelerateInterpolator(1.4f));
        fill.addUpdateListener(a -> {
            ViewGroup.LayoutParams lp = viewLogoBloodFill.getLayoutParams();
            lp.height = (int) a.getAnimatedValue();
            viewLogoBloodFill.setLayoutParams(lp);
        });
        fill.start();
    }

    private void step4_redFlowRise() {
        // The flow rises to 44% of the screen height, for example 880 px on a 2000 px screen.
        int flowHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.44f);

        ivWave.setAlpha(0f);

        ValueAnimator rise = ValueAnimator.ofInt(0, flowHeight);
        rise.setDuration(900);
        rise.setInterpolator(new DecelerateInterpolator(1.8f));
        rise.addUpdateListener(anim -> {
            int h = (int) anim.getAnimatedValue();

            ViewGroup.LayoutParams lp = viewRedFlow.getLayoutParams();
            lp.height = h;
            viewRedFlow.setLayoutParams(lp);

            // The wave reaches full opacity a third of the way up. With flowHeight 880, h = 293
            // gives 293 / 880 * 3 ≈ 0.999.
            float waveAlpha = Math.min(1f, (float) h / flowHeight * 3f);
            ivWave.setAlpha(waveAlpha);

            ViewGroup.LayoutParams wlp = ivWave.getLayoutParams();
            // Only margin-aware layout params carry a bottom margin; with any other type the wave
            // fades in but does not move.
            if (wlp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) wlp).bottomMargin = Math.max(0, h - 2);
                ivWave.setLayoutParams(wlp);
            }
        });
        rise.start();

        // The text starts 300 ms into the 900 ms rise, so the two overlap.
        handler.postDelayed(this::step5_textReveal, 300);
    }

    private void step5_textReveal() {
        textContainer.setAlpha(0f);
        textContainer.setTranslationY(28f);

        ObjectAnimator fa = ObjectAnimator.ofFloat(textContainer, "alpha",        0f, 1f);
        ObjectAnimator ty = ObjectAnimator.ofFloat(textContainer, "translationY", 28f, 0f);
        AnimatorSet textSet = new AnimatorSet();
        textSet.playTogether(fa, ty);
        textSet.setDuration(550);
        textSet.setInterpolator(new DecelerateInterpolator());
        textSet.start();

        // The bottom block follows 400 ms after the text begins, partway through its 550 ms
        // reveal.
        handler.postDelayed(this::step6_bottomReveal, 400);
    }

    private void step6_bottomReveal() {
        layoutBottom.setAlpha(0f);
        layoutBottom.setTranslationY(16f);

        ObjectAnimator fa = ObjectAnimator.ofFloat(layoutBottom, "alpha",        0f,  1f);
        ObjectAnimator ty = ObjectAnimator.ofFloat(layoutBottom, "translationY", 16f, 0f);
        AnimatorSet bottomSet = new AnimatorSet();
        bottomSet.playTogether(fa, ty);
        bottomSet.setDuration(400);
        bottomSet.setInterpolator(new DecelerateInterpolator());
        bottomSet.start();

        startDotsAnimation();
        // goNext runs 1200 ms after the bottom reveal. The dot loop keeps cycling until then,
        // because finish leads to onDestroy, which clears the handler.
        handler.postDelayed(this::goNext, 1200);
    }

    // Repeats until the handler callbacks are cleared in onDestroy
    private void startDotsAnimation() {
        animateDot(dot1, 0);
        animateDot(dot2, 200);
        animateDot(dot3, 400);
        handler.postDelayed(() -> resetDots(), 700);
        handler.postDelayed(this::startDotsAnimation, 900);
    }

    private void resetDots() {
        dot1.setScaleY(1f);
        dot2.setScaleY(1f);
        dot3.setScaleY(1f);
    }

    private void animateDot(View dot, long delay) {
        // Scale is reset before starting so every cycle stretches from rest, even if a previous
        // run left the dot mid-bounce.
        dot.setScaleY(1f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(dot, "scaleY", 1f, 1.7f, 1f);
        anim.setDuration(600);
        anim.setStartDelay(delay);
        anim.setInterpolator(new OvershootInterpolator(2f));
        anim.start();
    }

    private void goNext() {
        // OnboardingActivity.shouldShowOnboarding alone decides whether onboarding or the main
        // screen comes next.
        if (OnboardingActivity.shouldShowOnboarding(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // The fade transition is set right after startActivity so it applies to this switch
        // instead of the default animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so back cannot return to it, and
        // triggers onDestroy, which stops the dot loop.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LANGUAGE && resultCode == RESULT_OK) {
            // recreate runs onCreate again, which rechecks the saved language and, if one is now
            // set, plays the animation.
            recreate();
        } else if (requestCode == REQ_LANGUAGE) {
            // Back on the language screen leaves the app rather than a splash with no content.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super so that every queued step, splat fade and dot cycle is dropped before
        // it can touch views of the destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
