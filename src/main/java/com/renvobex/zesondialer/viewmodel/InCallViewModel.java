/*
 * Holds the in-call screen's state across configuration changes. callState is an observable
 * idle/ringing/offhook value that starts at STATE_IDLE. Two public flags are set directly by the
 * screen.
 */
package com.renvobex.zesondialer.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class InCallViewModel extends AndroidViewModel {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RINGING = 1;
    public static final int STATE_OFFHOOK = 2;

    private final MutableLiveData<Integer> callState = new MutableLiveData<>(STATE_IDLE);
    /**
     * Public and mutable, read and written directly by the screen rather than through LiveData.
     */
    public boolean callWasActive = false;
    /** True once a call has been attached to this screen. */
    public boolean callEverAttached = false;

    public InCallViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Integer> getCallState() {
        return callState;
    }

    /**
     * setValue must run on the main thread, because this is a LiveData call.
     */
    public void setState(int state) {
        callState.setValue(state);
    }

    /**
     * Treats a null value as STATE_IDLE, so callers always get one of the int constants.
     */
    public int state() {
        Integer value = callState.getValue();
        return value == null ? STATE_IDLE : value;
    }
}
