/*
 * Derives what a contact avatar draws when there is no photo: up to two initials taken from the
 * name's words and a background colour picked from a fixed palette by the name's hash, so one name
 * always gets the same colour.
 */
package com.renvobex.zesondialer.utils;

public final class AvatarUtils {

    /** Mid-tone backgrounds that keep white initials readable. */
    private static final int[] PALETTE = {
            0xFF4E58A2, 0xFF2E7D6B, 0xFFB4543A, 0xFF7B4FA0,
            0xFF2F6FA8, 0xFF9A6A1F, 0xFFA23E63, 0xFF4F7A2E
    };

    private AvatarUtils() {
    }

    /**
     * @return the upper-cased first letter of the first and of the last word that hold a letter,
     * e.g. "Ann Lee Cole" gives "AC" and "bob" gives "B"; "?" when the name has no letter.
     */
    public static String initials(String name) {
        if (name == null) return "?";
        String first = null;
        String last = null;
        for (String word : name.trim().split("\\s+")) {
            String letter = firstLetter(word);
            if (letter == null) continue;
            if (first == null) {
                first = letter;
            } else {
                last = letter;
            }
        }
        if (first == null) return "?";
        return last == null ? first : first + last;
    }

    /** @return a palette colour (ARGB) that depends only on {@code name}; null counts as "". */
    public static int colorForName(String name) {
        int hash = name == null ? 0 : name.hashCode();
        return PALETTE[Math.floorMod(hash, PALETTE.length)];
    }

    private static String firstLetter(String word) {
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            if (Character.isLetter(cp)) {
                return new String(Character.toChars(Character.toUpperCase(cp)));
            }
            i += Character.charCount(cp);
        }
        return null;
    }
}
