/*
 * Rules of T9SearchHelper: the keypad key of a name, and matching typed digits on the start of the
 * name or of one of its words, or anywhere in the number.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvobex.zesondialer.database.entities.ContactEntity;

import org.junit.Test;

public class T9SearchHelperTest {

    private static ContactEntity contact(String name, String number, String normalized) {
        ContactEntity contact = new ContactEntity();
        contact.name = name;
        contact.number = number;
        contact.normalizedNumber = normalized;
        // The key is computed here from the name with nameToT9Key, so matches sees the key that
        // the helper itself produces.
        contact.t9Key = T9SearchHelper.nameToT9Key(name);
        return contact;
    }

    @Test
    public void nameToT9KeyMapsLettersToKeypadDigits() {
        // Letters follow the standard keypad, where 7 and 9 carry four letters each.
        assertEquals("22233344455566677778889999",
                T9SearchHelper.nameToT9Key("abcdefghijklmnopqrstuvwxyz"));
        // The space adds no digit: "Bob Lee" gives 262 followed by 533.
        assertEquals("262533", T9SearchHelper.nameToT9Key("Bob Lee"));
        // The hyphen is dropped, but digits in a name are kept, so R2-D2 gives 7, 2, 3, 2.
        assertEquals("7232", T9SearchHelper.nameToT9Key("R2-D2"));
        assertEquals("", T9SearchHelper.nameToT9Key(null));
    }

    @Test
    public void matchesStartOfNameOrOfAWord() {
        ContactEntity bob = contact("Bob O'Lee", "555-0101", null);
        assertTrue(T9SearchHelper.matches(bob, "262"));
        // 533 matches the start of "Lee", so a word can begin after the apostrophe.
        assertTrue(T9SearchHelper.matches(bob, "533"));
        // 62 occurs inside 262 but starts no word, so it does not match.
        assertFalse(T9SearchHelper.matches(bob, "62"));
        assertFalse(T9SearchHelper.matches(bob, "2627"));
        // An empty query matches nothing, not everything.
        assertFalse(T9SearchHelper.matches(bob, ""));
    }

    @Test
    public void matchesDigitsInsideTheNumber() {
        // With normalizedNumber null, 50 is still found inside (555) 0101, whose digits 5550101
        // hold 50 at index 2.
        assertTrue(T9SearchHelper.matches(contact("Bob", "(555) 0101", null), "50"));
        // A query with a leading + matches against the normalized number, +15550101.
        assertTrue(T9SearchHelper.matches(contact("Bob", "555 0101", "+15550101"), "+1555"));
        assertFalse(T9SearchHelper.matches(contact("Bob", "555 0101", "+15550101"), "0202"));
    }
}
