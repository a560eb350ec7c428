/*
 * Receives a dial link, takes the number from it and forwards that number to MainActivity as an
 * extra, then closes itself.
 */
package com.renvobex.zesondialer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * tel: link handler — number nikal ke MainActivity ko forward karta hai.
 */
public class DialerActivity extends AppCompatActivity {

    public static final String EXTRA_DIAL_NUMBER = "dial_number";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String number = "";
        if (getIntent() != null && getIntent().getData() != null) {
            Uri data = getIntent().getData();
            // Only the tel scheme is read, so tel:12345 yields 12345. Any other scheme, or missing
            // data, forwards an empty string.
            if ("tel".equalsIgnoreCase(data.getScheme())) {
                number = data.getSchemeSpecificPart();
            }
        }

        Intent main = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in its task instead of
        // stacking another copy on top.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.putExtra(EXTRA_DIAL_NUMBER, number);
        startActivity(main);
        finish();
    }
}
