/*
 * Plain mutable holder for one call-log row: caller, timing, call type and phone account.
 */
package com.renvobex.zesondialer.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "call_log")
public class CallLogEntity {
    @PrimaryKey
    public long id;
    public String name;
    public String number;
    public long date;
    public long duration;
    public int callType;
    public String photoUri;
    public long contactId;
    /**
     * Starts at -1 unless a slot index is assigned.
     */
    public int simSlotIndex = -1;
    public String phoneAccountId;
    public String phoneAccountComponentName;
}
