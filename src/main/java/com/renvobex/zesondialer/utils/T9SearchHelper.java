/*
 * Keypad (T9) search over contacts. nameToT9Key turns a name into the digits whose keys carry its
 * letters (ABC on 2 through WXYZ on 9), which ContactRepository stores as ContactEntity.t9Key.
 * matches tells whether typed digits start the key of the whole name or of one of its words, or
 * occur anywhere in the contact's number.
 */
package com.renvobex.zesondialer.utils;

import com.renvobex.zesondialer.database.entities.ContactEntity;

import java.util.Locale;

public final class T9SearchHelper {

    /** Keypad digit for each letter 'a' to 'z'. */
    private static final String LETTER_KEYS = "22233344455566677778889999";

    private T9SearchHelper() {
    }

    /**
     * @return the keypad digits of the letters in {@code name}, with its own digits kept and every
     * other character dropped, e.g. "Bob Lee" gives "262533"; "" for null.
     */
    public static String nameToT9Key(String name) {
        if (name == null) return "";
        String lower = name.toLowerCase(Locale.ROOT);
        StringBuilder key = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                key.append(LETTER_KEYS.charAt(ch - 'a'));
            } else if (ch >= '0' && ch <= '9') {
                key.append(ch);
            }
        }
        return key.toString();
    }

    /**
     * @return true when {@code digits} start the T9 key of the contact's name or of one of its
     * words, or occur in its number or normalized number; false for empty digits.
     */
    public static boolean matches(ContactEntity contact, String digits) {
        if (contact == null || digits == null || digits.isEmpty()) return false;
        String key = contact.t9Key != null ? contact.t9Key : nameToT9Key(contact.name);
        if (key.startsWith(digits)) return true;
        if (contact.name != null) {
            for (String word : contact.name.split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty() && nameToT9Key(word).startsWith(digits)) return true;
            }
        }
        if (PhoneNumberFormatter.normalize(contact.number).contains(digits)) return true;
        return contact.normalizedNumber != null && contact.normalizedNumber.contains(digits);
    }
}
