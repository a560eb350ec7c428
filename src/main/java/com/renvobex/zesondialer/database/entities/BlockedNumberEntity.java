/*
 * Plain mutable holder for one blocked number and when it was blocked.
 */
package com.renvobex.zesondialer.database.entities;

public class BlockedNumberEntity {
    public long id;
    public String name;
    public String number;
    public String digits;
    public long dateBlocked;
}
