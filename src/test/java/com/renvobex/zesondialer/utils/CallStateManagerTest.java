/*
 * Tests for CallStateManager's delivery to the screens (J14): listeners hear each call change on
 * the main looper, list change first, a new listener gets one callback with the current state, and
 * audio listeners get the newest audio state Telecom reported.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telecom.Call;
import android.telecom.CallAudioState;

import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.stubs.TelecomStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallStateManagerTest {

    private final List<String> heard = new ArrayList<>();

    /** Writes down each callback it gets, with the number of the changed call. */
    private class Recorder implements CallStateManager.Listener {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onCallListChanged() {
            heard.add(name + " list");
        }

        @Override
        public void onCallStateChanged(Call call) {
            heard.add(name + " " + call.getDetails().getHandle().getSchemeSpecificPart());
        }
    }

    @Before
    public void setUp() {
        TestHost.start();
    }

    @Test
    public void listenersHearEachChangeInOrderOnTheMainLooper() {
        TelecomStub telecom = new TelecomStub();
        CallStateManager manager = CallStateManager.get();
        Recorder first = new Recorder("a");
        manager.registerListener(first);
        manager.registerListener(first);
        // A listener that leaves during a callback does not keep the others from hearing it.
        manager.registerListener(new Recorder("leaver") {
            @Override
            public void onCallStateChanged(Call call) {
                super.onCallStateChanged(call);
                manager.unregisterListener(this);
            }
        });
        manager.registerListener(new Recorder("b"));
        assertTrue(heard.isEmpty());
        TestHost.idle(10);
        assertEquals(List.of("a list", "leaver list", "b list"), heard);

        heard.clear();
        telecom.ring("5550111");
        assertEquals(List.of("a list", "a 5550111", "leaver list", "leaver 5550111",
                "b list", "b 5550111"), heard);

        heard.clear();
        manager.unregisterListener(first);
        telecom.ring("5550122");
        assertEquals(List.of("b list", "b 5550122"), heard);
    }

    @Test
    public void audioListenerGetsTheCurrentStateThenEachReportedOne() {
        CallStateManager manager = CallStateManager.get();
        List<CallAudioState> states = new ArrayList<>();
        assertFalse(manager.setMuted(true));

        TelecomStub telecom = new TelecomStub();
        telecom.addCall("5550100", Call.STATE_DIALING, null);
        manager.registerAudioListener(states::add);
        assertTrue(manager.setMuted(true));
        TestHost.idle(10);
        assertEquals(2, states.size());
        assertFalse(states.get(0).isMuted());
        assertTrue(states.get(1).isMuted());
        assertEquals(telecom.audioState(), manager.getAudioState());
    }
}
