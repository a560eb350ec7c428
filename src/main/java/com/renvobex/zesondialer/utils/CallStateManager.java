/*
 * Keeps the process-wide list of telecom calls, the latest call audio state and a weak link to the
 * bound InCallService, so screens can watch calls and change mute or audio route without holding
 * the service. The service side feeds it through registerInCallService and the onCall and
 * onAudioStateChanged methods, and UI code registers Listener or AudioListener objects. Every
 * notification is posted to the main looper and walks a copy of the listener list, so a listener
 * may unregister itself during a callback. A newly registered listener gets one posted callback
 * with the current state.
 */
package com.renvobex.zesondialer.utils;

import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class CallStateManager {

    /**
     * Created on the first get() call and shared from then on.
     */
    private static CallStateManager instance;

    public static CallStateManager get() {
        if (instance == null) {
            instance = new CallStateManager();
        }
        return instance;
    }

    /**
     * Every listener callback is posted here, so listeners always run on the main thread whatever
     * thread reported the change.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Listener> listeners = new ArrayList<>();
    private final List<AudioListener> audioListeners = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    /**
     * A weak reference, so the manager does not keep an unbound service alive; a collected service
     * reads as not bound.
     */
    private WeakReference<InCallService> boundService;
    private CallAudioState audioState;

    private CallStateManager() {
    }

    public void registerInCallService(InCallService service) {
        boundService = new WeakReference<>(service);
        // Seeds the stored audio state from the service, so getAudioState has a value before the
        // first change callback arrives.
        if (service.getCallAudioState() != null) {
            onAudioStateChanged(service.getCallAudioState());
        }
    }

    public void unregisterInCallService(InCallService service) {
        // Clears only if the same instance is still bound, so a late unregister from an old
        // service does not drop a newer one.
        if (boundService != null && boundService.get() == service) {
            boundService = null;
        }
    }

    /**
     * Returns false when no service is bound, it was collected, or the platform call throws.
     */
    public boolean setMuted(boolean muted) {
        InCallService service = boundService == null ? null : boundService.get();
        if (service == null) {
            return false;
        }
        try {
            service.setMuted(muted);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean setAudioRoute(int route) {
        InCallService service = boundService == null ? null : boundService.get();
        if (service == null) {
            return false;
        }
        try {
            service.setAudioRoute(route);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void onAudioStateChanged(CallAudioState state) {
        // Stored right away so getAudioState is current, while listeners hear about it later on
        // the main thread.
        audioState = state;
        MAIN.post(() -> {
            List<AudioListener> copy = new ArrayList<>(audioListeners);
            for (AudioListener listener : copy) {
                listener.onAudioStateChanged(state);
            }
        });
    }

    public CallAudioState getAudioState() {
        return audioState;
    }

    public void onCallAdded(Call call) {
        calls.add(call);
        // Each add, remove or change fires both listener callbacks for the affected call.
        notifyListeners(call);
    }

    public void onCallRemoved(Call call) {
        calls.remove(call);
        notifyListeners(call);
    }

    public void onCallChanged(Call call) {
        notifyListeners(call);
    }

    public List<Call> getCalls() {
        // Returns a copy, so callers cannot change the tracked list.
        return new ArrayList<>(calls);
    }

    /**
     * Returns the first call, in the order added, whose state is not DISCONNECTED. If every call
     * is disconnected it returns the last one added, and null when the list is empty.
     */
    public Call getActiveCall() {
        for (Call call : calls) {
            if (call.getState() != Call.STATE_DISCONNECTED) {
                return call;
            }
        }
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public void registerListener(Listener listener) {
        // contains uses equals, so registering the same listener again is ignored and posts no
        // extra callback.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Deliver the current state right away; a listener that registers while a
            // call is already in progress would otherwise never see it.
            MAIN.post(listener::onCallListChanged);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public void registerAudioListener(AudioListener listener) {
        if (!audioListeners.contains(listener)) {
            audioListeners.add(listener);
            if (audioState != null) {
                // The lambda reads the audioState field when it runs, so the listener gets the
                // newest state, not the one current at registration.
                MAIN.post(() -> listener.onAudioStateChanged(audioState));
            }
        }
    }

    public void unregisterAudioListener(AudioListener listener) {
        audioListeners.remove(listener);
    }

    private void notifyListeners(Call call) {
        // Each listener gets onCallListChanged and then onCallStateChanged, in that order.
        MAIN.post(() -> {
            List<Listener> copy = new ArrayList<>(listeners);
            for (Listener listener : copy) {
                listener.onCallListChanged();
                listener.onCallStateChanged(call);
            }
        });
    }

    public interface Listener {
        void onCallListChanged();

        void onCallStateChanged(Call call);
    }

    public interface AudioListener {
        void onAudioStateChanged(CallAudioState state);
    }
}
