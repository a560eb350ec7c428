/*
 * Maps keypad characters to DTMF tone constants and plays them through one ToneGenerator on the
 * DTMF stream, created only when first needed. An instance moves from no generator to a live
 * generator on the first playable key, and then to a permanent released state, either through
 * release() or after a failed allocation; after that play() stays silent. Characters with no tone
 * return early, before any generator is created.
 */
package com.renvobex.zesondialer.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays short DTMF/keypad confirmation tones using the {@link ToneGenerator} API,
 * including the standard multi-frequency tones for the digits 0-9, '*' and '#'.
 *
 * <p>The tone generator is created lazily and reused; call {@link #release()} from the
 * host screen's teardown to free the underlying native resources.
 */
public final class DtmfToneGenerator {

    /**
     * Null until the first playable key, and null again after release or a failed allocation.
     */
    private ToneGenerator toneGenerator;
    /**
     * Once set it is never cleared, which stops getGenerator from building a new generator.
     */
    private boolean released;

    /**
     * @param c the keypad character ('0'-'9', '*', '#', or '+')
     * @return the {@link ToneGenerator} DTMF constant for the character, or -1 if unsupported
     */
    public static int toneForChar(char c) {
        switch (c) {
            case '0':
                return ToneGenerator.TONE_DTMF_0;
            case '1':
                return ToneGenerator.TONE_DTMF_1;
            case '2':
                return ToneGenerator.TONE_DTMF_2;
            case '3':
                return ToneGenerator.TONE_DTMF_3;
            case '4':
                return ToneGenerator.TONE_DTMF_4;
            case '5':
                return ToneGenerator.TONE_DTMF_5;
            case '6':
                return ToneGenerator.TONE_DTMF_6;
            case '7':
                return ToneGenerator.TONE_DTMF_7;
            case '8':
                return ToneGenerator.TONE_DTMF_8;
            case '9':
                return ToneGenerator.TONE_DTMF_9;
            case '*':
                return ToneGenerator.TONE_DTMF_S;
            case '#':
                return ToneGenerator.TONE_DTMF_P;
            case '+':
                // '+' has no DTMF tone of its own and shares the '0' tone.
                return ToneGenerator.TONE_DTMF_0;
            default:
                // -1 is the no-tone marker that play() checks before creating a generator.
                return -1;
        }
    }

    private ToneGenerator getGenerator() {
        if (toneGenerator == null && !released) {
            try {
                // Volume 80 is on ToneGenerator's 0 to 100 scale.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            } catch (RuntimeException e) {
                // Some devices cannot allocate a ToneGenerator; tones simply stay silent.
                toneGenerator = null;
                // Marking the instance released stops a failing device from retrying the
                // allocation on every key press.
                released = true;
            }
        }
        return toneGenerator;
    }

    /**
     * Plays the confirmation tone for a keypad character.
     *
     * @param c          the keypad character ('0'-'9', '*', '#', or '+')
     * @param durationMs the tone length in milliseconds
     */
    public void play(char c, int durationMs) {
        int tone = toneForChar(c);
        if (tone < 0) {
            return;
        }
        ToneGenerator generator = getGenerator();
        if (generator != null) {
            generator.startTone(tone, durationMs);
        }
    }

    /** Releases the underlying {@link ToneGenerator} and its native resources. */
    public void release() {
        // Set first, so a play() after release never creates a new generator.
        released = true;
        if (toneGenerator != null) {
            // stopTone ends any tone still sounding before the native resources are freed.
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
