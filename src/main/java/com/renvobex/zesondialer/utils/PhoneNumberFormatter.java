/*
 * Turns phone numbers into the two forms the app works with. normalize keeps only the characters
 * a call can dial (digits, '+', '*' and '#'), so numbers typed or stored with spaces, dashes or
 * brackets compare alike. formatAsDialed groups a number for reading with the framework's
 * PhoneNumberUtils, using the country of the default locale, and leaves codes with '*' or '#' and
 * anything that does not parse exactly as typed.
 */
package com.renvobex.zesondialer.utils;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public final class PhoneNumberFormatter {

    /** Country used when the default locale names none. */
    private static final String FALLBACK_COUNTRY = "US";

    private PhoneNumberFormatter() {
    }

    /**
     * @return the digits, '+', '*' and '#' of {@code number} in their order; "" for null. Digits
     * of other scripts become ASCII digits, e.g. "+1 (555) 010-0100" gives "+15550100100".
     */
    public static String normalize(String number) {
        if (number == null) return "";
        StringBuilder out = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            int digit = Character.digit(ch, 10);
            if (digit >= 0) {
                out.append((char) ('0' + digit));
            } else if (ch == '+' || ch == '*' || ch == '#') {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * @return {@code number} grouped for reading, e.g. "+12125550100" gives "+1 212-555-0100";
     * the input as typed when it holds '*' or '#' or does not parse; "" for null.
     */
    public static String formatAsDialed(String number) {
        if (number == null || number.isEmpty()) return "";
        // Service codes such as *#06# are shown exactly as typed.
        if (number.indexOf('*') >= 0 || number.indexOf('#') >= 0) return number;
        String formatted = PhoneNumberUtils.formatNumber(number, defaultCountry());
        return formatted != null ? formatted : number;
    }

    private static String defaultCountry() {
        String country = Locale.getDefault().getCountry();
        return country == null || country.isEmpty()
                ? FALLBACK_COUNTRY : country.toUpperCase(Locale.ROOT);
    }
}
