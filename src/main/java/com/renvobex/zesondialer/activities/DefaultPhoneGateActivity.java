/*
 * Blocks entry until the app holds the default phone role, then hands over to MainActivity. On
 * first creation it asks for the role automatically, and a button lets the user ask again. Both
 * onResume and the role request's result call verifyRoleAndContinue. That method launches
 * MainActivity and finishes once the role is held, and the continued flag makes this happen at
 * most once.
 */
package com.renvobex.zesondialer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.utils.DefaultDialerHelper;

public class DefaultPhoneGateActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the result of the role prompt.
     */
    private static final int REQUEST_DIALER_ROLE = 1007;

    private boolean roleRequestedOnce = false;
    /**
     * Set once MainActivity has been started. onActivityResult and the onResume that follows can
     * both see the role granted, and without this flag each would launch it.
     */
    private boolean continued = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_default_phone_gate);

        WindowInsetsControllerCompat controller =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.gateRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        findViewById(R.id.btnSetDefault).setOnClickListener(v -> requestDialerRole());

        animateEntrance();

        // savedInstanceState is null only on a fresh start, so the automatic prompt is skipped
        // after a recreation such as rotation. Posting to the root view defers the request until
        // after onCreate has finished and the entrance animation is scheduled.
        if (!roleRequestedOnce && savedInstanceState == null) {
            roleRequestedOnce = true;
            findViewById(R.id.gateRoot).post(this::requestDialerRole);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        verifyRoleAndContinue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIALER_ROLE) {
            verifyRoleAndContinue();
        }
    }

    private void requestDialerRole() {
        Intent intent = DefaultDialerHelper.createSetAsDefaultIntent(this);
        // A null intent, or one that no activity can handle, shows the failure toast instead of
        // starting anything.
        if (intent == null || !DefaultDialerHelper.canResolve(this, intent)) {
            Toast.makeText(this, R.string.gate_failed, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // A runtime failure while launching is caught and reported with the same toast.
            startActivityForResult(intent, REQUEST_DIALER_ROLE);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.gate_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void verifyRoleAndContinue() {
        if (continued) return;

        // Without the role this just returns, and the gate stays on screen until the next resume
        // or result.
        if (!DefaultDialerHelper.isDefaultDialer(this)) return;

        continued = true;
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void animateEntrance() {
        int[] ids = {
                R.id.gateGlow,
                R.id.gateLogo,
                R.id.gateStatus,
                R.id.gateMessage,
                R.id.gateBody,
                R.id.btnSetDefault
        };

        // The views start 90 ms apart, beginning at 60 ms: 60, 150, 240, 330, 420 and 510 ms. Each
        // fades in and rises 18 px over 360 ms.
        long delay = 60;
        for (int id : ids) {
            View view = findViewById(id);
            view.setAlpha(0f);
            view.setTranslationY(18f);
            view.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(delay)
                    .setDuration(360)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            delay += 90;
        }
    }
}
