/*
 * Runs a phone dial pad in which every key, suggestion tap, backspace and redial edits one
 * character buffer, `dialed`, from which the display and the T9 suggestion list are always
 * redrawn. Contacts arrive through DialerViewModel LiveData and are filtered against the buffer
 * with T9SearchHelper. Pressing call runs a chain of gates: remember the number, obtain
 * CALL_PHONE, hold the default dialer role, then pick a SIM. Only then does CallHelper place the
 * call and open the in-call screen. The number waiting on an asynchronous gate is parked in a
 * pending field and resumed from the matching result callback.
 */
package com.renvobex.zesondialer.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.adapters.T9SuggestionAdapter;
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.DefaultDialerHelper;
import com.renvobex.zesondialer.utils.DtmfToneGenerator;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.utils.T9SearchHelper;
import com.renvobex.zesondialer.utils.VibrationHelper;
import com.renvobex.zesondialer.viewmodel.DialerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DialerFragment extends Fragment {

    private static final String TAG = "DialerFragment";
    /**
     * Matched in onRequestPermissionsResult; results that carry any other request code are ignored
     * there.
     */
    private static final int REQUEST_CODE_CALL_PERMISSION = 1002;
    /**
     * Read by applyDialNumberArgument on every onViewCreated, so a non-empty value replaces the
     * buffer each time the view is rebuilt.
     */
    public static final String EXTRA_DIAL_NUMBER = "dial_number";
    private static final String STATE_DIALED = "state_dialed";
    /**
     * Upper bound on suggestions; the filter loop stops at the fourth match, so later contacts are
     * never tested once four are found.
     */
    private static final int MAX_T9_RESULTS = 4;

    /** View tag key under which each key button stores its KeySpec. */
    private static final int TAG_KEY_SPEC = 1515847681;

    /**
     * Entry i is bound to the view returned by keyAt(root, i), so this order and keyAt's id order
     * must change together. The '0' key shows "+" as its letters because a long press on it enters
     * '+'.
     */
    private static final KeySpec[] KEYS = {
            new KeySpec('1', ""),     new KeySpec('2', "ABC"), new KeySpec('3', "DEF"),
            new KeySpec('4', "GHI"),  new KeySpec('5', "JKL"), new KeySpec('6', "MNO"),
            new KeySpec('7', "PQRS"), new KeySpec('8', "TUV"), new KeySpec('9', "WXYZ"),
            new KeySpec('*', ""),     new KeySpec('0', "+"),   new KeySpec('#', "")
    };

    private final DtmfToneGenerator dtmf = new DtmfToneGenerator();
    /**
     * Holds the raw typed characters, including '*', '#' and '+'; the display text and the
     * suggestion query are both derived from it and never written back.
     */
    private final StringBuilder dialed = new StringBuilder();
    /**
     * Registered in a field initializer so registration happens while the fragment is constructed,
     * which the Activity Result API requires before the fragment starts; the result code is only
     * logged because handleRoleDialogResult rechecks the role itself.
     */
    private final ActivityResultLauncher<Intent> defaultDialerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Log.d(TAG, "Role request returned, resultCode="
                                + result.getResultCode());
                        handleRoleDialogResult();
                    });

    private DialerViewModel viewModel;
    /**
     * Replaced wholesale by the contacts observer and never null, so updateSuggestions and
     * findContactFor can iterate it without a check.
     */
    private List<ContactEntity> allContacts = new ArrayList<>();

    private TextView numberDisplay;
    private RecyclerView suggestionsList;
    private T9SuggestionAdapter t9Adapter;
    private ImageButton backspaceButton;
    /**
     * Set when CALL_PHONE is requested and consumed in onRequestPermissionsResult, whether the
     * request is granted or denied.
     */
    private String pendingCallNumber;
    /**
     * Set when the default-dialer prompt is shown and cleared only once the role is confirmed;
     * cancelling the prompt leaves it until the next prompt overwrites it.
     */
    private String pendingSetDefaultNumber;
    /**
     * Kept as a field so each SIM row's click listener can dismiss the dialog before calling.
     */
    private AlertDialog simSelectionDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        numberDisplay = view.findViewById(R.id.tvDialedNumber);
        backspaceButton = view.findViewById(R.id.btnBackspace);
        suggestionsList = view.findViewById(R.id.rvT9Suggestions);
        suggestionsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        t9Adapter = new T9SuggestionAdapter(this::onSuggestionClicked);
        suggestionsList.setAdapter(t9Adapter);

        setupKeys(view);
        setupBackspace();

        View callFab = view.findViewById(R.id.btnCallFab);
        callFab.setOnClickListener(v -> {
            animatePress(v);
            onCallPressed();
        });

        // The ViewModel is scoped to the fragment, while the observer is tied to the view
        // lifecycle, so it stops delivering when the view is destroyed and reattaches on the next
        // onViewCreated.
        viewModel = new ViewModelProvider(this).get(DialerViewModel.class);
        viewModel.getContacts().observe(getViewLifecycleOwner(), contacts -> {
            // A null emission becomes an empty list, which updateSuggestions treats as "hide the
            // list".
            allContacts = contacts == null ? new ArrayList<>() : contacts;
            updateSuggestions();
        });

        // Restore runs before the argument so a non-empty dial-number argument wins over saved
        // text; the two redraws follow both so the first frame shows the final buffer.
        restoreDialedNumber(savedInstanceState);
        applyDialNumberArgument();
        updateDisplay();
        updateSuggestions();
    }

    private void applyDialNumberArgument() {
        // A missing bundle, a missing key or an empty value all leave the buffer unchanged; no
        // redraw happens here because onViewCreated redraws right after.
        Bundle args = getArguments();
        if (args == null) return;
        String number = args.getString(EXTRA_DIAL_NUMBER);
        if (number != null && !number.isEmpty()) {
            dialed.setLength(0);
            dialed.append(PhoneNumberFormatter.normalize(number));
        }
    }

    public void dialNumber(String number) {
        // Public entry for the host: a null number, or one that normalizes to empty, leaves the
        // current buffer untouched; otherwise it replaces it and redraws at once.
        if (number == null) return;
        String normalized = PhoneNumberFormatter.normalize(number);
        if (normalized.isEmpty()) return;
        dialed.setLength(0);
        dialed.append(normalized);
        updateDisplay();
        updateSuggestions();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIALED, dialed.toString());
    }

    private void restoreDialedNumber(@Nullable Bundle savedInstanceState) {
        // A missing or empty saved value is skipped, so the buffer keeps whatever it already
        // holds.
        if (savedInstanceState == null) return;
        String saved = savedInstanceState.getString(STATE_DIALED);
        if (saved == null || saved.isEmpty()) return;
        dialed.setLength(0);
        dialed.append(saved);
    }

    // ---------------- Buttons ----------------

    private View keyAt(View root, int index) {
        // Maps indices 0 to 10 to dk1 through dk11; every other index, including 11, falls to
        // dk12, so the 12-entry KEYS array is fully covered.
        switch (index) {
            case 0: return root.findViewById(R.id.dk1);
            case 1: return root.findViewById(R.id.dk2);
            case 2: return root.findViewById(R.id.dk3);
            case 3: return root.findViewById(R.id.dk4);
            case 4: return root.findViewById(R.id.dk5);
            case 5: return root.findViewById(R.id.dk6);
            case 6: return root.findViewById(R.id.dk7);
            case 7: return root.findViewById(R.id.dk8);
            case 8: return root.findViewById(R.id.dk9);
            case 9: return root.findViewById(R.id.dk10);
            case 10: return root.findViewById(R.id.dk11);
            default: return root.findViewById(R.id.dk12);
        }
    }

    /**
     * Each key layout supplies its own digit label, letters label and clickable button; the
     * KeySpec is stored on the button as a tag and read back in the listeners, and a button
     * without the tag does nothing.
     */
    private void setupKeys(View root) {
        for (int i = 0; i < KEYS.length; i++) {
            final KeySpec spec = KEYS[i];
            View key = keyAt(root, i);

            TextView digit = key.findViewById(R.id.dialKeyDigit);
            TextView letters = key.findViewById(R.id.dialKeyLetters);
            digit.setText(String.valueOf(spec.digit));
            letters.setText(spec.letters);

            View keyBtn = key.findViewById(R.id.dialKeyBtn);
            keyBtn.setTag(TAG_KEY_SPEC, spec);
            keyBtn.setOnClickListener(v -> {
                KeySpec s = (KeySpec) v.getTag(TAG_KEY_SPEC);
                if (s == null) return;
                Log.d(TAG, "KEYPAD_CLICK digit=" + s.digit);
                animatePress(v);
                onKeyPressed(s.digit);
            });
            // Only the '0' key has a long-press action, entering '+' and consuming the event;
            // other keys return false, so the press is not consumed.
            keyBtn.setOnLongClickListener(v -> {
                KeySpec s = (KeySpec) v.getTag(TAG_KEY_SPEC);
                if (s != null && s.digit == '0') {
                    animatePress(v);
                    onKeyPressed('+');
                    return true;
                }
                return false;
            });
        }
    }

    private void setupBackspace() {
        // Tap removes one character and long-press empties the buffer; both are no-ops when the
        // buffer is already empty.
        backspaceButton.setOnClickListener(v -> {
            animatePress(backspaceButton);
            deleteLast();
        });
        backspaceButton.setOnLongClickListener(v -> {
            animatePress(backspaceButton);
            clearNumber();
            return true;
        });
        // Tapping the number text itself triggers quickRedial, which dials immediately rather than
        // only filling the buffer.
        numberDisplay.setOnClickListener(v -> quickRedial());
    }

    private void animatePress(View v) {
        // Shrinks the view to 88% over 80 ms, then the end action scales it back to full size over
        // 110 ms.
        v.animate()
                .scaleX(0.88f).scaleY(0.88f)
                .setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(110).start())
                .start();
    }

    // ---------------- Input & feedback ----------------

    private void onKeyPressed(char c) {
        // The raw character is appended before feedback and redraw, so the display always reflects
        // the key just pressed.
        dialed.append(c);
        playKeyFeedback(c);
        updateDisplay();
        updateSuggestions();
        Log.d(TAG, "DISPLAY_AFTER_CLICK=" + displayText());
    }

    private void playKeyFeedback(char c) {
        // Skipped when the view is gone or the ViewModel is not created yet; both settings are
        // re-read on every press, so toggling them takes effect on the next key.
        if (getView() == null || viewModel == null) return;
        if (viewModel.isDialPadSoundEnabled()) {
            dtmf.play(c, 120);
        }
        if (viewModel.isVibrationEnabled()) {
            getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            VibrationHelper.vibrate(requireContext(), 15L);
        }
    }

    private void updateSuggestions() {
        // Returns before onViewCreated has set the list; an empty buffer or an empty contact list
        // clears the adapter and hides the list.
        if (suggestionsList == null) return;
        if (dialed.length() == 0 || allContacts.isEmpty()) {
            t9Adapter.submitList(new ArrayList<>());
            suggestionsList.setVisibility(View.GONE);
            return;
        }
        String digits = PhoneNumberFormatter.normalize(dialed.toString());
        List<ContactEntity> matches = new ArrayList<>();
        // Contacts are tested in allContacts order, so with ten matching contacts the adapter
        // receives only the first four and the list stays visible.
        for (ContactEntity c : allContacts) {
            if (T9SearchHelper.matches(c, digits)) {
                matches.add(c);
                if (matches.size() >= MAX_T9_RESULTS) break;
            }
        }
        t9Adapter.submitList(matches);
        suggestionsList.setVisibility(matches.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onSuggestionClicked(ContactEntity contact) {
        // Selecting a suggestion only fills the buffer with the contact's normalized number; the
        // user still presses call.
        dialed.setLength(0);
        dialed.append(PhoneNumberFormatter.normalize(contact.number));
        updateDisplay();
        updateSuggestions();
    }

    private void deleteLast() {
        // Only logs and redraws when a character was actually removed.
        if (dialed.length() > 0) {
            dialed.deleteCharAt(dialed.length() - 1);
            updateDisplay();
            updateSuggestions();
            Log.d(TAG, "BACKSPACE_CLICK display=" + displayText());
        }
    }

    private void clearNumber() {
        if (dialed.length() > 0) {
            dialed.setLength(0);
            updateDisplay();
            updateSuggestions();
            Log.d(TAG, "CLEAR_CLICK display=" + displayText());
        }
    }

    private String displayText() {
        // Returns an empty string before the display view exists, so logging is possible at any
        // time.
        return (numberDisplay != null && numberDisplay.getText() != null)
                ? numberDisplay.getText().toString()
                : "";
    }

    // ---------------- Calling flow ----------------

    private void onCallPressed() {
        Log.d(TAG, "Zeson Dialer: Call button clicked");
        // A buffer that normalizes to empty, for example nothing typed, returns without any call
        // attempt.
        String number = PhoneNumberFormatter.normalize(dialed.toString());
        if (number.isEmpty()) return;
        placeCall(number);
    }

    private void quickRedial() {
        if (viewModel == null) return;
        // With no remembered number a toast is shown and the buffer is left alone; otherwise the
        // buffer is replaced and the call is placed without waiting for the call button.
        String last = viewModel.getLastDialedNumber();
        if (last == null || last.isEmpty()) {
            Toast.makeText(requireContext(), R.string.dialer_no_last_number,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        dialed.setLength(0);
        dialed.append(PhoneNumberFormatter.normalize(last));
        updateDisplay();
        placeCall(PhoneNumberFormatter.normalize(dialed.toString()));
    }

    private void placeCall(String number) {
        // The number is remembered before any gate, so quickRedial offers it even if the
        // permission or role request is later refused.
        if (number.isEmpty()) return;
        if (viewModel != null) viewModel.rememberDialedNumber(number);

        // Without CALL_PHONE the number is parked and the request is sent; on grant,
        // onRequestPermissionsResult runs this method again.
        if (!CallHelper.hasPermission(requireContext())) {
            pendingCallNumber = number;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CODE_CALL_PERMISSION);
            return;
        }

        boolean isDefault = DefaultDialerHelper.isDefaultDialer(requireContext());
        Log.d(TAG, "Zeson Dialer: ROLE_DIALER = " + isDefault);
        // Without the default dialer role no call is attempted; the prompt parks the number and,
        // once the role is granted, handleRoleDialogResult restarts this whole method.
        if (!isDefault) {
            Log.d(TAG, "Zeson Dialer: App is not default dialer");
            showSetDefaultPrompt(number);
            return;
        }
        startCall(number);
    }

    private void showSetDefaultPrompt(String number) {
        // Returns when detached; the Cancel button only closes the dialog, so no call is placed.
        if (getContext() == null) return;
        Log.d(TAG, "Not the default dialer; number waiting: " + number);
        pendingSetDefaultNumber = number;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialer_set_default_dialog_title)
                .setMessage(R.string.dialer_set_default_dialog_message)
                .setPositiveButton(R.string.dialer_set_default, (dialog, which) -> {
                    Log.d(TAG, "'Set as Default' clicked");
                    requestDefaultDialerRole();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void requestDefaultDialerRole() {
        if (getContext() == null) return;
        Log.d(TAG, "Checking ROLE_DIALER...");
        // A null intent or a launch exception both end in the same toast, and the launcher
        // callback is then never reached.
        Intent intent = DefaultDialerHelper.createSetAsDefaultIntent(requireContext());
        if (intent == null) {
            Log.e(TAG, "No dialer-role request intent available");
            Toast.makeText(requireContext(), R.string.dialer_no_permission,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "Launching role request intent: " + intent);
        try {
            defaultDialerLauncher.launch(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to launch the dialer role request", e);
            Toast.makeText(requireContext(), R.string.dialer_no_permission,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void handleRoleDialogResult() {
        // The role is checked again instead of trusting the result code; on success the parked
        // number re-enters placeCall, so the permission check runs again before calling.
        if (getContext() == null) return;
        boolean isDefault = DefaultDialerHelper.isDefaultDialer(requireContext());
        Log.d(TAG, "Default dialer after role request: " + isDefault);
        if (!isDefault) {
            Toast.makeText(requireContext(), R.string.settings_default_phone_not_set,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String number = pendingSetDefaultNumber;
        pendingSetDefaultNumber = null;
        if (number != null && !number.isEmpty()) {
            Log.d(TAG, "Role granted - continuing the waiting call: " + number);
            placeCall(number);
        }
    }

    private void startCall(String number) {
        // Decision order is: no active subscription gives a toast; a saved choice of 1 or 2 forces
        // that slot; a single subscription is used directly; two or more open the picker.
        List<SubscriptionInfo> subscriptions = CallHelper.getActiveSubscriptions(requireContext());

        if (subscriptions.isEmpty()) {
            Toast.makeText(requireContext(), R.string.sim_no_active, Toast.LENGTH_SHORT).show();
            return;
        }

        // A SIM chosen in Settings is used silently; any other choice falls
        // through to the picker below.
        int savedSim = new SettingsRepository(requireContext()).getDefaultSimChoice();
        if (savedSim == 1 || savedSim == 2) {
            placeCallOnSavedSim(number, subscriptions, savedSim);
            return;
        }

        if (subscriptions.size() == 1) {
            int subId = subscriptions.get(0).getSubscriptionId();
            placeCallWithSubscription(number, subId);
            return;
        }

        showSimSelectionAndCall(number, subscriptions);
    }

    /** Places a call over the slot the user chose in Settings. */
    private void placeCallOnSavedSim(String number, List<SubscriptionInfo> subscriptions,
                                     int savedSim) {
        // slotIndex is 0-based, the setting is 1-based.
        int wantedSlot = savedSim - 1;
        // Example: a saved choice of 2 looks for slot index 1; if no active subscription sits in
        // that slot, a toast naming the choice is shown and no other SIM is tried.
        SubscriptionInfo chosen = null;
        for (SubscriptionInfo info : subscriptions) {
            if (info.getSimSlotIndex() == wantedSlot) {
                chosen = info;
                break;
            }
        }
        if (chosen == null) {
            Toast.makeText(requireContext(),
                    getString(R.string.sim_not_available, savedSim), Toast.LENGTH_SHORT).show();
            return;
        }
        placeCallWithSubscription(number, chosen.getSubscriptionId());
    }

    private void placeCallWithSubscription(String number, int subscriptionId) {
        // USSD / MMI codes take their own path and skip the in-call screen.
        if (CallHelper.isUssdOrMmiCode(number)) {
            startUssdSession(number, subscriptionId);
            return;
        }

        boolean launched;
        // The PhoneAccountHandle route is tried first; the subscription-id route is used only when
        // no handle is found for the subscription.
        PhoneAccountHandle accountHandle =
                CallHelper.findAccountHandleForSubscription(requireContext(), subscriptionId);
        if (accountHandle != null) {
            launched = CallHelper.placeCallOnAccount(requireContext(), number, accountHandle);
        } else {
            launched = CallHelper.placeCall(requireContext(), number, subscriptionId);
        }

        // On failure no in-call screen is opened; on success the contact lookup supplies the name
        // and photo, both null when the number is not a known contact.
        if (!launched) {
            Toast.makeText(requireContext(), R.string.dialer_call_failed, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        ContactEntity contact = findContactFor(number);
        String name = contact != null ? contact.name : null;
        String photoUri = contact != null ? contact.photoUri : null;
        CallHelper.openInCallScreen(requireContext(), number, name, photoUri);
    }

    private void showSimSelectionAndCall(String number,
                                         List<SubscriptionInfo> subscriptions) {
        // Returns when detached; rows are built from scratch on every call into a freshly inflated
        // dialog view.
        if (getContext() == null) return;

        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_sim_selection, null);
        LinearLayout container = dialogView.findViewById(R.id.simOptionsContainer);
        LayoutInflater inflater = LayoutInflater.from(requireContext());

        for (int i = 0; i < subscriptions.size(); i++) {
            SubscriptionInfo sub = subscriptions.get(i);
            // The label is the position in the subscription list plus one, not the SIM slot index,
            // so the first listed subscription always shows as SIM 1.
            int simNumber = i + 1;
            View row = inflater.inflate(R.layout.item_sim_selection, container, false);

            ((TextView) row.findViewById(R.id.simBadge)).setText(String.valueOf(simNumber));
            ((TextView) row.findViewById(R.id.simTitle))
                    .setText(String.format("SIM %d", simNumber));

            TextView carrier = row.findViewById(R.id.simCarrier);
            CharSequence carrierName = carrierNameOf(sub);
            carrier.setText(carrierName);
            // The carrier line is hidden when the name is empty, including when carrierNameOf
            // caught an exception.
            carrier.setVisibility(TextUtils.isEmpty(carrierName) ? View.GONE : View.VISIBLE);

            row.setOnClickListener(v -> {
                if (simSelectionDialog != null) simSelectionDialog.dismiss();
                Log.d(TAG, "Zeson Dialer: SIM " + simNumber
                        + " (subId=" + sub.getSubscriptionId() + ") selected for " + number);
                placeCallWithSubscription(number, sub.getSubscriptionId());
            });
            container.addView(row);
        }

        // Assigned before show so the row listeners created above can dismiss this dialog
        // instance.
        simSelectionDialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        if (simSelectionDialog.getWindow() != null) {
            simSelectionDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_sim_dialog);
        }
        simSelectionDialog.show();
    }

    private CharSequence carrierNameOf(SubscriptionInfo sub) {
        // Any runtime exception from the carrier query yields an empty name, so a row still
        // renders without a carrier line.
        try {
            return sub.getCarrierName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Sends a USSD / MMI code as an outgoing call through Telecom.
     */
    private void startUssdSession(String number, int subscriptionId) {
        // Routes the code exactly like a normal call, but success opens no in-call screen; only a
        // failed launch is reported, with a toast.
        Log.d(TAG, "Zeson Dialer: USSD/MMI code detected - sending via Telecom: " + number);

        boolean launched;
        PhoneAccountHandle accountHandle =
                CallHelper.findAccountHandleForSubscription(requireContext(), subscriptionId);
        if (accountHandle != null) {
            launched = CallHelper.placeCallOnAccount(requireContext(), number, accountHandle);
        } else {
            launched = CallHelper.placeCall(requireContext(), number, subscriptionId);
        }
        if (!launched) {
            Toast.makeText(requireContext(), R.string.dialer_call_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Nullable
    private ContactEntity findContactFor(String number) {
        // Linear scan comparing normalized numbers for exact equality; the first matching contact
        // in list order wins, and null means unknown.
        if (number.isEmpty()) return null;
        String target = PhoneNumberFormatter.normalize(number);
        for (ContactEntity c : allContacts) {
            if (target.equals(PhoneNumberFormatter.normalize(c.number))) return c;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the CALL_PHONE request made by placeCall is handled here.
        if (requestCode != REQUEST_CODE_CALL_PERMISSION) return;

        // An empty result array, as from an interrupted request, counts as denial; both branches
        // clear the parked number so it cannot be resumed later.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String number = pendingCallNumber;
            pendingCallNumber = null;
            // Resumes at placeCall, so the default dialer role is still checked on this path.
            if (number != null && !number.isEmpty()) placeCall(number);
        } else {
            pendingCallNumber = null;
            Toast.makeText(requireContext(), R.string.dialer_no_permission, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    // ---------------- Display ----------------

    private void updateDisplay() {
        // Does nothing before the view exists. The backspace button becomes INVISIBLE, not GONE,
        // when the buffer is empty, so the layout does not shift. The pulse runs only when the
        // formatted text actually changed.
        if (numberDisplay == null) return;
        String formatted = PhoneNumberFormatter.formatAsDialed(dialed.toString());
        String previous = numberDisplay.getText() != null ? numberDisplay.getText().toString() : "";
        numberDisplay.setText(formatted);
        backspaceButton.setVisibility(dialed.length() == 0 ? View.INVISIBLE : View.VISIBLE);

        if (!formatted.equals(previous)) pulseDisplay();
    }

    private void pulseDisplay() {
        // Cancelling first lets rapid key presses restart the pulse instead of stacking
        // animations.
        numberDisplay.animate().cancel();
        numberDisplay.animate()
                .scaleX(1.06f).scaleY(1.06f).alpha(0.9f)
                .setDuration(50)
                .withEndAction(() -> numberDisplay.animate()
                        .scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(150)
                        .start())
                .start();
    }

    /**
     * Immutable pairing of the character a key enters with the letters label drawn under it.
     */
    private static final class KeySpec {
        final char digit;
        final String letters;

        KeySpec(char digit, String letters) {
            this.digit = digit;
            this.letters = letters;
        }
    }
}
