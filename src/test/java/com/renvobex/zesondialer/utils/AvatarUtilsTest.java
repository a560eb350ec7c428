/*
 * Rules of AvatarUtils: initials from the first and last words that hold a letter, "?" without
 * one, and a colour that depends only on the name.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvatarUtilsTest {

    @Test
    public void initialsTakeFirstAndLastLetteredWords() {
        assertEquals("AC", AvatarUtils.initials("Ann Lee Cole"));
        assertEquals("B", AvatarUtils.initials("bob"));
        assertEquals("BL", AvatarUtils.initials("  (bob)   lee 42 "));
        assertEquals("ÉV", AvatarUtils.initials("élan vital"));
        assertEquals("?", AvatarUtils.initials("+1 555"));
        assertEquals("?", AvatarUtils.initials(""));
        assertEquals("?", AvatarUtils.initials(null));
    }

    @Test
    public void colorDependsOnlyOnTheName() {
        assertEquals(AvatarUtils.colorForName("Ann Lee"), AvatarUtils.colorForName("Ann Lee"));
        assertEquals(AvatarUtils.colorForName(""), AvatarUtils.colorForName(null));
    }
}
