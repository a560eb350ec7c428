/*
 * One entry of the recent calls list, either a section header with text or a call, told apart by
 * type. count is 1 unless the two-argument call factory sets another value, so a single call row
 * can carry a number.
 */
package com.renvobex.zesondialer.models;

// Секция или запись в списке истории звонков
public class RecentsListItem {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CALL = 1;

    public final int type;
    public final String headerText;
    public final CallLogItem call;
    public final int count;

    private RecentsListItem(int type, String headerText, CallLogItem call, int count) {
        this.type = type;
        this.headerText = headerText;
        this.call = call;
        this.count = count;
    }

    public static RecentsListItem header(String text) {
        // Headers get count 1, and their call field is always null.
        return new RecentsListItem(TYPE_HEADER, text, null, 1);
    }

    public static RecentsListItem call(CallLogItem call) {
        return new RecentsListItem(TYPE_CALL, null, call, 1);
    }

    public static RecentsListItem call(CallLogItem call, int count) {
        return new RecentsListItem(TYPE_CALL, null, call, count);
    }
}
