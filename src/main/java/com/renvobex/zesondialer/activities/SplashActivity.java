/*
 * Shows a launch screen that fades and scales in the glow, logo and name views. After two seconds
 * it opens MainActivity when the app is the default dialer, or DefaultPhoneGateActivity otherwise,
 * and then finishes itself. installSplashScreen must run before super.onCreate. Because
 * edge-to-edge drawing is enabled, the insets listener pads the root by the system bars.
 */
package com.renvobex.zesondialer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.utils.DefaultDialerHelper;

public class SplashActivity extends AppCompatActivity {

    /**
     * This is a fixed delay that does not depend on the animations. The longest animation, the
     * glow, ends at 1050ms (150 + 900).
     */
    private static final long SPLASH_DELAY_MS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);
        WindowInsetsControllerCompat insetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        insetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splashRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The top and bottom bar insets become padding, and the insets are returned
            // unconsumed.
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        View glow = findViewById(R.id.splashGlow);
        View logo = findViewById(R.id.splashLogo);
        View nameZeson = findViewById(R.id.splashNameZeson);
        View nameDialer = findViewById(R.id.splashNameDialer);

        glow.setAlpha(0f);
        glow.animate()
                .alpha(1f)
                .setStartDelay(150)
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        logo.setScaleX(0.9f);
        logo.setScaleY(0.9f);
        logo.setAlpha(0f);
        logo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(120)
                .setDuration(650)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // Both name views share one entrance: they rise 10dp while fading in, starting after the
        // logo has begun.
        for (View v : new View[]{nameZeson, nameDialer}) {
            v.setAlpha(0f);
            v.setTranslationY(dp(10));
            v.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(480)
                    .setDuration(450)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // The default-dialer check runs when the delay ends, not when the activity is created.
        handler.postDelayed(() -> {
            if (DefaultDialerHelper.isDefaultDialer(this)) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, DefaultPhoneGateActivity.class));
            }
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out_scale);
            finish();
        }, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay ends opens no next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Example: 10dp at density 3.0 gives 30px.
     */
    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
