/*
 * Plain mutable holder for one favorite contact and when it was added.
 */
package com.renvobex.zesondialer.database.entities;

public class FavoriteEntity {
    public long contactId;
    public String name;
    public String number;
    public String photoUri;
    public long dateAdded;
}
