/*
 * Plain mutable holder for one favorite contact and when it was added.
 */
package com.renvobex.zesondialer.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "favorites")
public class FavoriteEntity {
    @PrimaryKey
    public long contactId;
    public String name;
    public String number;
    public String photoUri;
    public long dateAdded;
}
