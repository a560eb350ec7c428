/*
 * The in-call screen. It is opened with the extras number, name, photo_uri and incoming, by
 * CallHelper.openInCallScreen after a call is placed, by CallService when a call dials or is
 * answered, and by the incoming-call notification (action SHOW_INCOMING_CALL); a later intent
 * reaches the running screen through onNewIntent. The screen follows one call at a time, the live
 * call added last that is not on hold (else the held one), and redraws from that call's state on
 * every change: the status line, the running timer while the call is connected, and either the
 * answer/decline row (while it rings) or the action grid with the end button. Mute and speaker
 * go through CallStateManager and are drawn from the audio state it reports back. When the call
 * is disconnected while another call is live, the screen goes back to that call; otherwise the
 * end status stays visible for a moment and the screen closes, unless an outgoing call ended busy
 * with auto-redial on, which is placed once more and followed in turn.
 */
package com.renvobex.zesondialer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.services.CallService;
import com.renvobex.zesondialer.utils.CallDurationFormatter;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.CallStateManager;
import com.renvobex.zesondialer.utils.DtmfToneGenerator;
import com.renvobex.zesondialer.utils.IncomingCallNotification;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.viewmodel.InCallViewModel;
import com.renvobex.zesondialer.views.ContactAvatarView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InCallActivity extends AppCompatActivity
        implements CallStateManager.Listener, CallStateManager.AudioListener {

    private static final String TAG = "InCallActivity";

    /** Action of the incoming-call notification's tap and full-screen intent. */
    public static final String ACTION_SHOW_INCOMING_CALL = "com.renvobex.zesondialer.SHOW_INCOMING_CALL";
    /**
     * Extra keys shared by CallHelper.openInCallScreen, CallService and IncomingCallNotification.
     */
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PHOTO_URI = "photo_uri";
    public static final String EXTRA_INCOMING = "incoming";

    /** How long the end status stays on screen before the screen closes. */
    private static final long FINISH_DELAY_MS = 1500L;
    private static final long TIMER_TICK_MS = 1000L;
    private static final int DTMF_TONE_MS = 120;

    /** Order of the in-call keypad's keys, three to a row. */
    private static final char[] KEYS = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'
    };
    private static final String[] KEY_LETTERS = {
            "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerTick = this::updateTimer;
    private final Runnable finishRunnable = this::finish;
    private final DtmfToneGenerator dtmf = new DtmfToneGenerator();

    private InCallViewModel viewModel;
    private SettingsRepository settings;

    /** Caller shown in the header; the number stays empty until an extra or the call gives one. */
    private String number = "";
    private String name;
    private String photoUri;
    /** Names the intents gave for each number, so a call taken back shows its caller again. */
    private final Map<String, String> knownNames = new HashMap<>();
    /** True when the screen was opened for an incoming call, before any call is attached. */
    private boolean incoming;

    /** The call this screen follows; null until CallStateManager reports one. */
    private Call call;
    /** Set once the followed call's disconnect has been handled, so it runs once per call. */
    private boolean endHandled;
    /**
     * elapsedRealtime at which the followed call connected, taken once from its wall-clock connect
     * time so that the timer keeps counting when the wall clock is changed; MIN_VALUE until then.
     */
    private long connectedAtRealtime = Long.MIN_VALUE;
    /** Auto-redial places a busy call again only once for this screen. */
    private boolean redialed;

    private ContactAvatarView avatar;
    private TextView nameView;
    private TextView numberView;
    private TextView statusView;
    private TextView timerView;
    private View incomingRow;
    private View actionGrid;
    private View endButton;
    private MaterialButton muteButton;
    private MaterialButton speakerButton;
    private MaterialButton holdButton;
    private View keypadOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_in_call);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.inCallRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        viewModel = new ViewModelProvider(this).get(InCallViewModel.class);
        settings = new SettingsRepository(this);

        avatar = findViewById(R.id.incallAvatar);
        nameView = findViewById(R.id.incallName);
        numberView = findViewById(R.id.incallNumber);
        statusView = findViewById(R.id.tvCallStatus);
        timerView = findViewById(R.id.tvCallTimer);
        incomingRow = findViewById(R.id.incomingRow);
        actionGrid = findViewById(R.id.actionGrid);
        endButton = findViewById(R.id.btnEndCall);
        muteButton = findViewById(R.id.btnMute);
        speakerButton = findViewById(R.id.btnSpeaker);
        holdButton = findViewById(R.id.btnHold);
        keypadOverlay = findViewById(R.id.keypadOverlay);

        findViewById(R.id.btnAnswerCall).setOnClickListener(v -> answer());
        findViewById(R.id.btnDeclineCall).setOnClickListener(v -> {
            if (hasCall()) call.reject(false, null);
        });
        endButton.setOnClickListener(v -> {
            if (hasCall()) call.disconnect();
        });
        muteButton.setOnClickListener(v -> toggleMute());
        speakerButton.setOnClickListener(v -> toggleSpeaker());
        holdButton.setOnClickListener(v -> toggleHold());
        findViewById(R.id.btnKeypad).setOnClickListener(v -> keypadOverlay.setVisibility(View.VISIBLE));
        findViewById(R.id.btnKeypadClose).setOnClickListener(v -> keypadOverlay.setVisibility(View.GONE));
        findViewById(R.id.btnAddCall).setOnClickListener(v -> addCall());
        setupKeypad();

        readExtras(getIntent());
        render();
        renderAudio(CallStateManager.get().getAudioState());
        // Both listeners get one posted callback with the current state right after registering.
        CallStateManager.get().registerListener(this);
        CallStateManager.get().registerAudioListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        render();
    }

    @Override
    protected void onDestroy() {
        CallStateManager.get().unregisterListener(this);
        CallStateManager.get().unregisterAudioListener(this);
        handler.removeCallbacksAndMessages(null);
        dtmf.release();
        super.onDestroy();
    }

    // ─────────────────────────────────────────────
    // Caller header
    // ─────────────────────────────────────────────

    private void readExtras(Intent intent) {
        String newNumber = intent.getStringExtra(EXTRA_NUMBER);
        // Another number means another caller, so the old name and photo are dropped; the same
        // number keeps them when the new intent carries none (CallService sends no photo).
        if (newNumber != null && !newNumber.equals(number)) {
            number = newNumber;
            name = null;
            photoUri = null;
        }
        String newName = intent.getStringExtra(EXTRA_NAME);
        if (newName != null && !newName.isEmpty()) name = newName;
        if (name != null) knownNames.put(number, name);
        String newPhoto = intent.getStringExtra(EXTRA_PHOTO_URI);
        if (newPhoto != null) photoUri = newPhoto;
        incoming = intent.getBooleanExtra(EXTRA_INCOMING, false)
                || ACTION_SHOW_INCOMING_CALL.equals(intent.getAction());
        bindCaller();
    }

    private void bindCaller() {
        boolean hasName = name != null && !name.isEmpty();
        String formatted = PhoneNumberFormatter.formatAsDialed(number);
        avatar.setContact(hasName ? name : number, photoUri);
        // Without a number either, the header says what the incoming notification says.
        nameView.setText(hasName ? name : number.isEmpty() ? "Unknown caller" : formatted);
        numberView.setText(formatted);
        // Without a name the number is already the header line.
        numberView.setVisibility(hasName ? View.VISIBLE : View.GONE);
    }

    // ─────────────────────────────────────────────
    // Following the call
    // ─────────────────────────────────────────────

    @Override
    public void onCallListChanged() {
        Call next = followedCall();
        if (next != null && next != call) {
            // A new live call (the placed, answered, added or redialed one) takes the screen over,
            // and a held call takes it back when the call that held it ends.
            attach(next);
        } else if (CallStateManager.get().getCalls().isEmpty() && call == null
                && viewModel.callEverAttached) {
            // The call ended while this screen was being recreated.
            finish();
        }
    }

    /** The live call added last that is not on hold, else the live call added last; or null. */
    private static Call followedCall() {
        Call held = null;
        List<Call> calls = CallStateManager.get().getCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            int state = calls.get(i).getState();
            if (state != Call.STATE_DISCONNECTED && state != Call.STATE_HOLDING) return calls.get(i);
            if (state == Call.STATE_HOLDING && held == null) held = calls.get(i);
        }
        return held;
    }

    @Override
    public void onCallStateChanged(Call changed) {
        if (changed == call) render();
    }

    @Override
    public void onAudioStateChanged(CallAudioState state) {
        renderAudio(state);
    }

    private void attach(Call active) {
        call = active;
        endHandled = false;
        connectedAtRealtime = Long.MIN_VALUE;
        viewModel.callWasActive = false;
        viewModel.callEverAttached = true;
        handler.removeCallbacks(finishRunnable);
        String callNumber = CallService.numberOf(active);
        if (!callNumber.equals(number)) {
            number = callNumber;
            name = knownNames.get(callNumber);
            photoUri = null;
            bindCaller();
        }
        render();
    }

    private void render() {
        int state = call == null ? Call.STATE_NEW : call.getState();
        if (call != null) {
            boolean rings = state == Call.STATE_RINGING || state == Call.STATE_SIMULATED_RINGING;
            viewModel.setState(rings ? InCallViewModel.STATE_RINGING
                    : state == Call.STATE_DISCONNECTED ? InCallViewModel.STATE_IDLE
                    : InCallViewModel.STATE_OFFHOOK);
        }
        if (state == Call.STATE_ACTIVE) viewModel.callWasActive = true;

        statusView.setText(statusFor(state));
        // Before a call is attached, the incoming extra decides which controls show.
        boolean ringing = call == null ? incoming
                : viewModel.state() == InCallViewModel.STATE_RINGING;
        incomingRow.setVisibility(ringing ? View.VISIBLE : View.GONE);
        actionGrid.setVisibility(ringing ? View.GONE : View.VISIBLE);
        endButton.setVisibility(ringing ? View.GONE : View.VISIBLE);
        // While held, the button offers to resume the call.
        holdButton.setIconResource(state == Call.STATE_HOLDING ? R.drawable.ic_call : R.drawable.ic_pause);

        handler.removeCallbacks(timerTick);
        boolean connected = state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING;
        timerView.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (connected) updateTimer();

        if (state == Call.STATE_DISCONNECTED && !endHandled) {
            endHandled = true;
            onCallEnded();
        }
    }

    /**
     * Ringing shows incoming, and simulated ringing (a call let through after audio processing)
     * ringing; the setup states show calling. A disconnected call shows its cause:
     * busy, restricted, an error as no signal once connected or as failed to start before, and
     * anything else as ended.
     */
    private int statusFor(int state) {
        switch (state) {
            case Call.STATE_RINGING:
                return R.string.incall_status_incoming;
            case Call.STATE_SIMULATED_RINGING:
                return R.string.incall_status_ringing;
            case Call.STATE_ACTIVE:
                return R.string.incall_status_connected;
            case Call.STATE_HOLDING:
                return R.string.incall_status_on_hold;
            case Call.STATE_DISCONNECTING:
                return R.string.incall_status_ended;
            case Call.STATE_DISCONNECTED:
                switch (disconnectCode()) {
                    case DisconnectCause.BUSY:
                        return R.string.incall_status_busy;
                    case DisconnectCause.RESTRICTED:
                        return R.string.incall_status_restricted;
                    case DisconnectCause.ERROR:
                        return viewModel.callWasActive ? R.string.incall_status_no_signal
                                : R.string.incall_status_failed_start;
                    default:
                        return R.string.incall_status_ended;
                }
            default:
                return call == null && incoming ? R.string.incall_status_incoming
                        : R.string.incall_status_calling;
        }
    }

    private void updateTimer() {
        if (connectedAtRealtime == Long.MIN_VALUE) {
            long connectTime = call.getDetails().getConnectTimeMillis();
            long since = connectTime > 0 ? Math.max(0, System.currentTimeMillis() - connectTime) : 0;
            connectedAtRealtime = SystemClock.elapsedRealtime() - since;
        }
        timerView.setText(CallDurationFormatter.format(
                (SystemClock.elapsedRealtime() - connectedAtRealtime) / 1000));
        handler.postDelayed(timerTick, TIMER_TICK_MS);
    }

    private void onCallEnded() {
        handler.removeCallbacks(timerTick);
        keypadOverlay.setVisibility(View.GONE);
        boolean outgoing = call.getDetails().getCallDirection() == Call.Details.DIRECTION_OUTGOING;
        if (outgoing && disconnectCode() == DisconnectCause.BUSY && !redialed
                && settings.isAutoRedialEnabled()) {
            redialed = true;
            // The screen stays open; the redialed call is attached when Telecom adds it.
            if (redial()) return;
        }
        handler.postDelayed(finishRunnable, FINISH_DELAY_MS);
    }

    /** Places the busy call again on the same SIM account when the call names one. */
    private boolean redial() {
        String redialNumber = CallService.numberOf(call);
        PhoneAccountHandle account = call.getDetails().getAccountHandle();
        Log.d(TAG, "Auto-redial of busy call to " + redialNumber);
        boolean placed = account != null
                ? CallHelper.placeCallOnAccount(this, redialNumber, account)
                : CallHelper.placeCall(this, redialNumber, -1);
        if (!placed) Log.w(TAG, "Auto-redial could not place the call");
        return placed;
    }

    private int disconnectCode() {
        DisconnectCause cause = call == null ? null : call.getDetails().getDisconnectCause();
        return cause == null ? DisconnectCause.UNKNOWN : cause.getCode();
    }

    // ─────────────────────────────────────────────
    // Actions
    // ─────────────────────────────────────────────

    /** Shows a toast and returns false while no call is attached yet. */
    private boolean hasCall() {
        if (call != null) return true;
        Toast.makeText(this, R.string.incall_action_unavailable, Toast.LENGTH_SHORT).show();
        return false;
    }

    private void answer() {
        if (!hasCall()) return;
        call.answer(VideoProfile.STATE_AUDIO_ONLY);
        IncomingCallNotification.clear(this);
    }

    private void toggleMute() {
        CallAudioState state = CallStateManager.get().getAudioState();
        boolean muted = state != null && state.isMuted();
        if (!CallStateManager.get().setMuted(!muted)) {
            Toast.makeText(this, R.string.incall_action_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleSpeaker() {
        CallAudioState state = CallStateManager.get().getAudioState();
        boolean speaker = state != null && state.getRoute() == CallAudioState.ROUTE_SPEAKER;
        int route = speaker ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER;
        if (!CallStateManager.get().setAudioRoute(route)) {
            Toast.makeText(this, R.string.incall_action_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleHold() {
        if (!hasCall()) return;
        if (call.getState() == Call.STATE_HOLDING) {
            call.unhold();
        } else {
            call.hold();
        }
    }

    /** The second call is dialed from the main keypad; Telecom holds this one when it starts. */
    private void addCall() {
        Toast.makeText(this, R.string.incall_add_call_notice, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));
    }

    private void renderAudio(CallAudioState state) {
        boolean muted = state != null && state.isMuted();
        boolean speaker = state != null && state.getRoute() == CallAudioState.ROUTE_SPEAKER;
        muteButton.setText(muted ? R.string.incall_action_unmute : R.string.incall_action_mute);
        muteButton.setIconResource(muted ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        speakerButton.setIconResource(speaker ? R.drawable.ic_speaker : R.drawable.ic_speaker_off);
    }

    // ─────────────────────────────────────────────
    // In-call keypad
    // ─────────────────────────────────────────────

    /** Fills the keypad grid with the dial pad's key layout, one key per character. */
    private void setupKeypad() {
        ViewGroup grid = findViewById(R.id.keypadGrid);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < KEYS.length; i++) {
            final char digit = KEYS[i];
            View key = inflater.inflate(R.layout.dial_key, grid, false);
            ((TextView) key.findViewById(R.id.dialKeyDigit)).setText(String.valueOf(digit));
            ((TextView) key.findViewById(R.id.dialKeyLetters)).setText(KEY_LETTERS[i]);
            key.findViewById(R.id.dialKeyBtn).setOnClickListener(v -> sendDtmf(digit));
            grid.addView(key);
        }
    }

    /** Sends one DTMF digit to the call and plays it locally when dial-pad sound is on. */
    private void sendDtmf(char digit) {
        if (!hasCall()) return;
        call.playDtmfTone(digit);
        call.stopDtmfTone();
        if (settings.isDialPadSoundEnabled()) dtmf.play(digit, DTMF_TONE_MS);
    }
}
