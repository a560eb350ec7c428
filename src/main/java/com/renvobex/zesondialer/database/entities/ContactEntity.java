/*
 * Plain mutable contact record; list screens filter on its name, normalizedNumber and id.
 */
package com.renvobex.zesondialer.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "contacts")
public class ContactEntity {
    @PrimaryKey
    public long id;
    public String name;
    public String number;
    public String normalizedNumber;
    public String t9Key;
    public String photoUri;
}
