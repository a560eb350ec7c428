/*
 * Plain mutable holder for one blocked number and when it was blocked.
 */
package com.renvobex.zesondialer.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "blocked_numbers")
public class BlockedNumberEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String number;
    public String digits;
    public long dateBlocked;
}
