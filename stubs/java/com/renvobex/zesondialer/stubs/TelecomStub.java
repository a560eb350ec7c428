/*
 * Stand-in for Telecom's side of a call when the app runs on its host, Robolectric, where no
 * Telecom system service binds the dialer. It binds the app's CallService the way Telecom binds an
 * InCallService (onBind, then setInCallAdapter on the returned binder) and hands it calls as
 * ParcelableCall updates, so every change reaches the app through the framework's own Call and
 * InCallService callbacks. What the app asks of a call arrives at its own IInCallAdapter and is
 * carried out as the system would: answer makes the call active, reject or disconnect ends it with
 * a DisconnectCause (the framework then removes it), hold and unhold, DTMF digits are kept for
 * reading, mute and audio route come back as a new CallAudioState, and a chosen phone account
 * makes a waiting call dial. A call the app placed through TelecomManager.placeCall, which
 * Robolectric's ShadowTelecomManager records, is taken on dialPlacedCall as Telecom takes one: the
 * active call is held, and the new call is added CONNECTING and then dials. Each public method that
 * changes a call runs the main looper until the app has seen the change.
 */
package com.renvobex.zesondialer.stubs;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.renvobex.zesondialer.services.CallService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class TelecomStub {

    /** What Telecom keeps for one call: the ParcelableCall it sends and the DTMF digits it got. */
    private static final class Line {
        final String id;
        final ParcelableCall.ParcelableCallBuilder parcel = new ParcelableCall.ParcelableCallBuilder();
        final StringBuilder dtmf = new StringBuilder();
        int state;
        Call call;

        Line(String id) {
            this.id = id;
        }
    }

    private interface BinderCall {
        void run() throws RemoteException;
    }

    private final CallService service;
    private final IInCallService inCallService;
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private CallAudioState audioState = new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER);
    /** How many of ShadowTelecomManager's placed calls have been turned into calls. */
    private int placedCallsTaken;

    /** Creates CallService and binds it as Telecom does, reporting the earpiece audio state. */
    public TelecomStub() {
        service = Robolectric.buildService(CallService.class).create().get();
        inCallService = IInCallService.Stub.asInterface(
                service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // Robolectric's shadow gives the service a Phone without an adapter, and InCallService
        // ignores setInCallAdapter while it has one.
        ReflectionHelpers.setField(InCallService.class, service, "mPhone", null);
        IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(
                IInCallAdapter.class.getClassLoader(), new Class<?>[] {IInCallAdapter.class},
                (proxy, method, args) -> onRequest(method, args));
        send(() -> inCallService.setInCallAdapter(adapter));
        send(() -> inCallService.onCallAudioStateChanged(audioState));
        idle();
    }

    public CallService service() {
        return service;
    }

    /**
     * Adds a call to CallService: RINGING is an incoming call, any other state an outgoing one.
     * number may be null for a call without a number; account may be null, as for a call in
     * SELECT_PHONE_ACCOUNT. Returns the app's Call, or null when it was added already disconnected.
     */
    public Call addCall(String number, int state, PhoneAccountHandle account) {
        Line line = new Line("TC@" + (lines.size() + 1));
        lines.put(line.id, line);
        line.parcel.setId(line.id)
                .setHandle(number == null ? null : Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
                .setHandlePresentation(number == null
                        ? TelecomManager.PRESENTATION_UNKNOWN : TelecomManager.PRESENTATION_ALLOWED)
                .setAccountHandle(account)
                .setCallDirection(state == Call.STATE_RINGING
                        ? Call.Details.DIRECTION_INCOMING : Call.Details.DIRECTION_OUTGOING)
                .setCreationTimeMillis(System.currentTimeMillis())
                .setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList());
        setLineState(line, state);
        send(() -> inCallService.addCall(line.parcel.createParcelableCall()));
        idle();
        line.call = ReflectionHelpers.callInstanceMethod(service.getPhone(),
                "internalGetCallByTelecomId", ClassParameter.from(String.class, line.id));
        return line.call;
    }

    /** Adds an incoming call ringing from number. */
    public Call ring(String number) {
        return addCall(number, Call.STATE_RINGING, null);
    }

    /**
     * Carries out the oldest TelecomManager.placeCall not yet taken: an active call is held, and
     * the new call is added CONNECTING on the account from its extras and then moved to DIALING,
     * or added in SELECT_PHONE_ACCOUNT when it names none. Returns null when no placed call is
     * waiting.
     */
    public Call dialPlacedCall() {
        TelecomManager telecom = service.getSystemService(TelecomManager.class);
        List<ShadowTelecomManager.OutgoingCallRecord> placed = shadowOf(telecom).getAllOutgoingCalls();
        if (placedCallsTaken >= placed.size()) {
            return null;
        }
        ShadowTelecomManager.OutgoingCallRecord record = placed.get(placedCallsTaken++);
        PhoneAccountHandle account = record.extras == null ? null : record.extras.getParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
        for (Line line : lines.values()) {
            if (line.state == Call.STATE_ACTIVE) {
                update(line, Call.STATE_HOLDING);
            }
        }
        Call call = addCall(record.address.getSchemeSpecificPart(),
                account == null ? Call.STATE_SELECT_PHONE_ACCOUNT : Call.STATE_CONNECTING, account);
        if (account != null) {
            setState(call, Call.STATE_DIALING);
        }
        return call;
    }

    /** Moves the call to state from the network's side, e.g. ACTIVE when the far end answers. */
    public void setState(Call call, int state) {
        update(lineOf(call), state);
        idle();
    }

    /** Ends the call from the network's side with a DisconnectCause code, e.g. BUSY or REMOTE. */
    public void endCall(Call call, int causeCode) {
        end(lineOf(call), causeCode);
        idle();
    }

    /** The DTMF digits the app has sent on the call, in order. */
    public String dtmfDigits(Call call) {
        return lineOf(call).dtmf.toString();
    }

    /** The audio state Telecom last reported to the app. */
    public CallAudioState audioState() {
        return audioState;
    }

    // ─────────────────────────────────────────────
    // Telecom's side
    // ─────────────────────────────────────────────

    /** Handles one request the app made through its InCallAdapter; other requests change nothing. */
    private Object onRequest(Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "answerCall":
            case "unholdCall":
                update(lines.get(args[0]), Call.STATE_ACTIVE);
                break;
            case "holdCall":
                update(lines.get(args[0]), Call.STATE_HOLDING);
                break;
            case "rejectCall":
            case "rejectCallWithReason":
                end(lines.get(args[0]), DisconnectCause.REJECTED);
                break;
            case "disconnectCall":
                // Hanging up a ringing call declines it.
                Line line = lines.get(args[0]);
                end(line, line.state == Call.STATE_RINGING ? DisconnectCause.REJECTED : DisconnectCause.LOCAL);
                break;
            case "playDtmfTone":
                lines.get(args[0]).dtmf.append((char) args[1]);
                break;
            case "phoneAccountSelected":
                lines.get(args[0]).parcel.setAccountHandle((PhoneAccountHandle) args[1]);
                update(lines.get(args[0]), Call.STATE_DIALING);
                break;
            case "mute":
                reportAudio((Boolean) args[0], audioState.getRoute());
                break;
            case "setAudioRoute":
                // Telecom resolves "wired or earpiece" to the earpiece when no headset is plugged in.
                int route = (Integer) args[0];
                reportAudio(audioState.isMuted(),
                        route == CallAudioState.ROUTE_WIRED_OR_EARPIECE ? CallAudioState.ROUTE_EARPIECE : route);
                break;
            default:
                break;
        }
        return null;
    }

    private void update(Line line, int state) {
        setLineState(line, state);
        send(() -> inCallService.updateCall(line.parcel.createParcelableCall()));
    }

    private void end(Line line, int causeCode) {
        line.parcel.setDisconnectCause(new DisconnectCause(causeCode));
        update(line, Call.STATE_DISCONNECTED);
    }

    private static void setLineState(Line line, int state) {
        // The connect time is set when the call first becomes active and kept through hold.
        if (state == Call.STATE_ACTIVE && line.state != Call.STATE_ACTIVE && line.state != Call.STATE_HOLDING) {
            line.parcel.setConnectTimeMillis(System.currentTimeMillis());
        }
        line.state = state;
        line.parcel.setState(state);
    }

    private void reportAudio(boolean muted, int route) {
        audioState = new CallAudioState(muted, route, audioState.getSupportedRouteMask());
        CallAudioState reported = audioState;
        send(() -> inCallService.onCallAudioStateChanged(reported));
    }

    private Line lineOf(Call call) {
        for (Line line : lines.values()) {
            if (line.call == call) {
                return line;
            }
        }
        throw new IllegalArgumentException("Not a call of this stand-in: " + call);
    }

    private static void send(BinderCall call) {
        try {
            call.run();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
