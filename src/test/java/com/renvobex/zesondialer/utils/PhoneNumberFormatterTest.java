/*
 * Rules of PhoneNumberFormatter: normalize keeps the dialable characters, formatAsDialed groups a
 * number by the default locale's country (US when it names none) and leaves codes and what does
 * not parse as typed.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFormatterTest {

    /**
     * The default locale is captured when the test object is built, before any test changes it.
     * Locale.setDefault is JVM-wide, so restoring it after each test keeps one test's locale from
     * leaking into the next.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void normalizeKeepsDigitsPlusStarAndHash() {
        assertEquals("+15550100100", PhoneNumberFormatter.normalize("+1 (555) 010-0100"));
        assertEquals("*#06#", PhoneNumberFormatter.normalize("*#06#"));
        // Letters are dropped, not mapped to keypad digits, so 1-800-FLOWERS keeps only 1800.
        assertEquals("1800", PhoneNumberFormatter.normalize("1-800-FLOWERS"));
        // Non-ASCII decimal digits are converted to their ASCII values.
        assertEquals("0123", PhoneNumberFormatter.normalize("\u0660\u0661\u0662\u0663"));
        assertEquals("", PhoneNumberFormatter.normalize(null));
    }

    @Test
    public void formatAsDialedGroupsByLocaleCountry() {
        Locale.setDefault(Locale.US);
        // With a leading +1 the number is grouped in the international style; without it, the same
        // digits take the US national form with parentheses.
        assertEquals("+1 212-555-0100", PhoneNumberFormatter.formatAsDialed("+12125550100"));
        assertEquals("(212) 555-0100", PhoneNumberFormatter.formatAsDialed("2125550100"));
        Locale.setDefault(Locale.UK);
        // The country comes from the default locale at the time of the call, so a UK national
        // number gets UK grouping.
        assertEquals("020 7946 0000", PhoneNumberFormatter.formatAsDialed("02079460000"));
    }

    @Test
    public void formatAsDialedFallsBackToUsWithoutLocaleCountry() {
        // Locale.ENGLISH names a language but no country, so US grouping is used.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("(212) 555-0100", PhoneNumberFormatter.formatAsDialed("2125550100"));
    }

    @Test
    public void formatAsDialedLeavesCodesAndUnparsableAsTyped() {
        Locale.setDefault(Locale.US);
        // Star and hash codes and letters come back exactly as typed, and null or empty input
        // gives an empty string.
        assertEquals("*#06#", PhoneNumberFormatter.formatAsDialed("*#06#"));
        assertEquals("*21*5550100#", PhoneNumberFormatter.formatAsDialed("*21*5550100#"));
        assertEquals("abc", PhoneNumberFormatter.formatAsDialed("abc"));
        assertEquals("", PhoneNumberFormatter.formatAsDialed(null));
        assertEquals("", PhoneNumberFormatter.formatAsDialed(""));
    }
}
