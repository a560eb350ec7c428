/*
 * Hosts the dialer's five tabs in one container and keeps each tab's fragment alive, switching
 * tabs by hiding the current fragment and then showing or adding the target. onCreate restores the
 * saved tab, applies insets, wires the bottom navigation, shrinks its labels, adds the first
 * fragment and asks for missing permissions. onResume sends the user to DefaultPhoneGateActivity
 * whenever the app is not the default dialer, and otherwise runs the notification checks. A
 * dial_number extra, at launch or through onNewIntent, opens or feeds the dialer tab. The
 * fragments map and currentTag are the state that switchTab, fragmentFor and the restore path
 * share.
 */
package com.renvobex.zesondialer.activities;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.fragments.ContactsFragment;
import com.renvobex.zesondialer.fragments.DialerFragment;
import com.renvobex.zesondialer.fragments.FavoritesFragment;
import com.renvobex.zesondialer.fragments.RecentsFragment;
import com.renvobex.zesondialer.fragments.SettingsFragment;
import com.renvobex.zesondialer.permissions.PermissionManager;
import com.renvobex.zesondialer.permissions.PermissionRationaleDialog;
import com.renvobex.zesondialer.utils.DefaultDialerHelper;
import com.renvobex.zesondialer.utils.IncomingCallNotification;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Bundle key for currentTag. The TAG_ constants double as FragmentManager tags, so restored
     * fragments are found by the same strings.
     */
    private static final String STATE_CURRENT_TAB = "current_tab";
    private static final String TAG_RECENTS = "recents";
    private static final String TAG_FAVORITES = "favorites";
    private static final String TAG_CONTACTS = "contacts";
    private static final String TAG_DIALER = "dialer";
    private static final String TAG_SETTINGS = "settings";

    /**
     * Cache of tab fragments by tag. It is empty after recreation until fragmentFor refills it
     * from the fragments FragmentManager restored.
     */
    private final Map<String, Fragment> fragments = new HashMap<>();
    /**
     * Tag of the visible tab. It starts at recents, which matches the fragment showInitialTab
     * adds when no number is pending.
     */
    private String currentTag = TAG_RECENTS;
    /**
     * Number from a dial_number extra that has not yet been handed to a DialerFragment.
     */
    private String pendingDialNumber;
    /**
     * True only when onCreate received saved state, so setupBottomNav selects the saved tab
     * instead of deriving one from the intent.
     */
    private boolean restoringState;
    /**
     * Each of these three flags is set once its settings screen has opened, so later onResume
     * passes don't reopen that screen. They are not saved, so a recreated activity may open the
     * screens again.
     */
    private boolean appNotificationSettingsOpened;
    private boolean callChannelSettingsOpened;
    private boolean fullScreenAccessSettingsOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setupBottomNav runs, so the tab selection uses the restored tag.
        if (savedInstanceState != null) {
            restoringState = true;
            currentTag = savedInstanceState.getString(STATE_CURRENT_TAB, TAG_RECENTS);
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Must be read before setupBottomNav and showInitialTab, which both pick the dialer tab
        // when it is non-empty.
        pendingDialNumber = getIntent().getStringExtra(DialerActivity.EXTRA_DIAL_NUMBER);
        // The dialer showInitialTab adds is then the current tab, so selecting the keypad item
        // adds no second one.
        if (!restoringState && pendingDialNumber != null && !pendingDialNumber.isEmpty()) {
            currentTag = TAG_DIALER;
        }
        applyInsets();
        setupBottomNav();
        shrinkNavLabels();
        showInitialTab();
        requestMissingPermissionsIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_CURRENT_TAB, currentTag);
        super.onSaveInstanceState(outState);
    }

    /** Shrinks the nav labels, re-applied on every layout pass so item
     * binding can't reset the size. */
    private void shrinkNavLabels() {
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        if (nav == null) return;
        // The listener's arguments are ignored: every layout change reruns the walk over the whole
        // nav hierarchy.
        nav.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> applyLabelSize(nav));
        // The posted call covers the first layout after the items are inflated.
        nav.post(() -> applyLabelSize(nav));
    }

    /**
     * Walks the view tree depth-first. Every TextView gets an 8dp text size, and its parent is
     * pinned bottom-centre when that parent uses FrameLayout params; any other group is recursed
     * into. It runs on every layout change, so it sets the params only when they differ, or each
     * pass would request another layout.
     */
    private void applyLabelSize(View view) {
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            label.setIncludeFontPadding(false);
            ViewGroup parent = (ViewGroup) label.getParent();
            if (parent != null && parent.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                // Anchor the label container to the bottom of its slot with a fixed margin.
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) parent.getLayoutParams();
                // Example: 12dp at density 2.75 gives 33px after rounding.
                int margin = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 12, label.getResources().getDisplayMetrics()));
                if (lp.gravity != (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) || lp.bottomMargin != margin) {
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    lp.bottomMargin = margin;
                    parent.setLayoutParams(lp);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyLabelSize(group.getChildAt(i));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so losing the default-dialer role while the app is away
        // replaces this activity with the gate.
        if (!DefaultDialerHelper.isDefaultDialer(this)) {
            startActivity(new Intent(this, DefaultPhoneGateActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // finish followed by return skips the notification checks for an activity that is
            // closing.
            finish();
            return;
        }
        requestFullScreenIntentAccessIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String number = intent.getStringExtra(DialerActivity.EXTRA_DIAL_NUMBER);
        // Missing or empty numbers are ignored.
        if (number != null && !number.isEmpty()) {
            Fragment dialer = getSupportFragmentManager().findFragmentByTag(TAG_DIALER);
            // A dialer already registered under TAG_DIALER receives the number at once. Otherwise
            // the keypad tab's dialer receives it before its view is built.
            if (dialer instanceof DialerFragment) {
                ((DialerFragment) dialer).dialNumber(number);
            } else {
                ((DialerFragment) fragmentFor(TAG_DIALER)).dialNumber(number);
            }
            ((BottomNavigationView) findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_keypad);
        }
    }

    private void showInitialTab() {
        FragmentManager fm = getSupportFragmentManager();
        // Any existing fragment means FragmentManager restored the tabs after recreation, and
        // adding another here would duplicate them.
        if (!fm.getFragments().isEmpty() || fm.findFragmentByTag(TAG_RECENTS) != null
                || fm.findFragmentByTag(TAG_DIALER) != null) {
            return;
        }

        // With a number, the first fragment is a dialer that receives it through its arguments.
        // The map entry lets switchTab find it and hide it later.
        if (pendingDialNumber != null && !pendingDialNumber.isEmpty()) {
            DialerFragment dialer = new DialerFragment();
            Bundle args = new Bundle();
            args.putString(DialerFragment.EXTRA_DIAL_NUMBER, pendingDialNumber);
            dialer.setArguments(args);
            fragments.put(TAG_DIALER, dialer);
            fm.beginTransaction()
                    .add(R.id.mainFragmentContainer, dialer, TAG_DIALER)
                    .commit();
        } else {
            RecentsFragment recents = new RecentsFragment();
            fragments.put(TAG_RECENTS, recents);
            fm.beginTransaction()
                    .add(R.id.mainFragmentContainer, recents, TAG_RECENTS)
                    .commit();
        }
    }

    private void applyInsets() {
        View root = findViewById(R.id.mainRoot);
        View navShell = findViewById(R.id.navShell);
        // Added to the bottom inset below to keep the design gap above the system navigation bar.
        final float designGap = getResources().getDimension(R.dimen.spacing_sm);
        // Pass insets through untouched so the nav view applies no inset padding of its own.
        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, (v, insets) -> insets);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Only the top inset becomes padding. The bottom inset is applied as navShell's margin
            // instead.
            v.setPadding(0, systemBars.top, 0, 0);

            // Keep the designed spacing_sm gap above the navigation bar.
            int bottomInset = Math.max(navInsets.bottom, systemBars.bottom);
            // Example: a 48px navigation bar with an 8px spacing_sm gives a 56px bottom margin.
            // The margin is left unchanged if navShell's params carry no margins.
            ViewGroup.LayoutParams params = navShell.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                mlp.bottomMargin = Math.round(bottomInset + designGap);
                navShell.setLayoutParams(mlp);
            }

            // Returns the insets with system-window insets consumed, so descendants don't pad for
            // the bars a second time.
            return insets.consumeSystemWindowInsets();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View root = findViewById(R.id.mainRoot);
            // Asks for insets again when focus returns, so the margins are recomputed if the bars
            // changed while the window was unfocused.
            ViewCompat.requestApplyInsets(root);
        }
    }

    private void setupBottomNav() {
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        // Each item id maps to one tab tag. Returning true shows the item as selected, and this
        // holds for unknown ids as well.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_favorites) {
                switchTab(TAG_FAVORITES);
            } else if (id == R.id.nav_recents) {
                switchTab(TAG_RECENTS);
            } else if (id == R.id.nav_contacts) {
                switchTab(TAG_CONTACTS);
            } else if (id == R.id.nav_keypad) {
                switchTab(TAG_DIALER);
            } else if (id == R.id.nav_settings) {
                switchTab(TAG_SETTINGS);
            }
            return true;
        });

        // On restore, the saved tag picks the item and unknown tags fall back to recents.
        // Otherwise a pending number selects the keypad.
        int selectedId;
        if (restoringState) {
            if (TAG_SETTINGS.equals(currentTag)) {
                selectedId = R.id.nav_settings;
            } else if (TAG_CONTACTS.equals(currentTag)) {
                selectedId = R.id.nav_contacts;
            } else if (TAG_FAVORITES.equals(currentTag)) {
                selectedId = R.id.nav_favorites;
            } else if (TAG_DIALER.equals(currentTag)) {
                selectedId = R.id.nav_keypad;
            } else {
                selectedId = R.id.nav_recents;
            }
        } else if (pendingDialNumber != null && !pendingDialNumber.isEmpty()) {
            selectedId = R.id.nav_keypad;
        } else {
            selectedId = R.id.nav_recents;
        }
        // Selecting the item may invoke the listener above. switchTab ignores the call when the
        // tag already equals currentTag.
        nav.setSelectedItemId(selectedId);
    }

    /**
     * Switches the tab first and then syncs the nav item. The listener call that syncing may
     * trigger does nothing, because currentTag is already settings.
     */
    public void openSettings() {
        switchTab(TAG_SETTINGS);
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        if (nav != null) {
            nav.setSelectedItemId(R.id.nav_settings);
        }
    }

    /**
     * Unknown tags fall back to a new RecentsFragment.
     */
    private Fragment createFragment(String tag) {
        switch (tag) {
            case TAG_FAVORITES: return new FavoritesFragment();
            case TAG_RECENTS: return new RecentsFragment();
            case TAG_DIALER: return new DialerFragment();
            case TAG_CONTACTS: return new ContactsFragment();
            case TAG_SETTINGS: return new SettingsFragment();
            default: return new RecentsFragment();
        }
    }

    private void switchTab(String tag) {
        // Reselecting the current tab does nothing, which also makes repeated selection calls
        // harmless.
        if (tag.equals(currentTag)) return;
        // Enter and exit slide from right to left. The second pair of animations only plays if the
        // transaction is popped from the back stack.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);

        // Hide current
        Fragment current = fragments.get(currentTag);
        // After recreation the map may lack the entry, so the current fragment is looked up by its
        // tag in FragmentManager.
        if (current == null) {
            current = getSupportFragmentManager().findFragmentByTag(currentTag);
        }
        // Fragments are hidden, not removed, so each tab keeps its views and state while it is
        // away.
        if (current != null && current.isAdded()) {
            tx.hide(current);
        }

        // Show / add new
        Fragment target = fragmentFor(tag);
        // On the first visit the fragment is added under its tag, so later lookups by tag find it.
        if (target.isAdded()) {
            tx.show(target);
        } else {
            tx.add(R.id.mainFragmentContainer, target, tag);
        }
        tx.commit();
        // Set right after an asynchronous commit, so currentTag can run ahead of FragmentManager
        // until the transaction executes.
        currentTag = tag;
    }

    /**
     * Looks in the map first, then in FragmentManager (which covers a recreated activity), and
     * creates a new fragment last. Each path stores the result, so the same instance is returned
     * next time.
     */
    private Fragment fragmentFor(String tag) {
        Fragment existing = fragments.get(tag);
        if (existing != null) {
            return existing;
        }
        Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
        if (restored != null) {
            fragments.put(tag, restored);
            return restored;
        }
        Fragment created = createFragment(tag);
        fragments.put(tag, created);
        return created;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only responses with PermissionManager.REQUEST_CODE are handled. If PermissionManager still
        // reports a missing permission, the rationale dialog shows; otherwise the notification checks
        // run.
        if (requestCode == PermissionManager.REQUEST_CODE) {
            if (!PermissionManager.hasAll(this)) {
                PermissionRationaleDialog.show(this);
            } else {
                requestFullScreenIntentAccessIfNeeded();
            }
        }
    }

    /**
     * Checks in order and stops at the first gap: notification permission on API 33+, app
     * notifications enabled, full-screen intent access on API 34+, then the importance of the
     * incoming_calls channel. Each settings screen opens at most once per activity instance, and
     * onResume reruns the chain when the user comes back.
     */
    private void requestFullScreenIntentAccessIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PermissionManager.isGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
            // If POST_NOTIFICATIONS is not granted on API 33+, no settings screen is opened.
            return;
        }
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (!appNotificationSettingsOpened) {
                Intent request = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                appNotificationSettingsOpened = openCallNotificationSettings(request);
            }
            return;
        }

        // Called before getNotificationChannel reads incoming_calls below.
        IncomingCallNotification.ensureChannel(this);
        NotificationManager nm = getSystemService(NotificationManager.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null
                && !nm.canUseFullScreenIntent()) {
            if (!fullScreenAccessSettingsOpened) {
                Intent request = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                        .setData(Uri.parse("package:" + getPackageName()));
                fullScreenAccessSettingsOpened = openCallNotificationSettings(request);
            }
            return;
        }

        if (nm != null) {
            NotificationChannel channel = nm.getNotificationChannel(IncomingCallNotification.CHANNEL_ID);
            // A missing channel, or one already at IMPORTANCE_HIGH or above, needs no action.
            if (channel != null
                    && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH
                    && !callChannelSettingsOpened) {
                Intent request = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, IncomingCallNotification.CHANNEL_ID);
                callChannelSettingsOpened = openCallNotificationSettings(request);
            }
        }
    }

    /**
     * Returns true only if some activity resolves the intent and startActivity doesn't throw. A
     * false result leaves the caller's flag clear, so the same screen is tried again on the next
     * check.
     */
    private boolean openCallNotificationSettings(Intent request) {
        if (request.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        try {
            startActivity(request);
            return true;
        } catch (RuntimeException e) {
            Log.w("Zeson Dialer", "Could not open call notification settings", e);
            return false;
        }
    }

    private void requestMissingPermissionsIfNeeded() {
        if (PermissionManager.hasAll(this)) return;
        // Request once the root view has been posted to.
        View root = findViewById(R.id.mainRoot);
        // The missing permissions are computed inside the posted runnable, at the moment it runs.
        root.post(() -> PermissionManager.request(this,
                PermissionManager.missingArray(this)));
    }

}
