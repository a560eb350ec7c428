/*
 * Plain mutable contact record; list screens filter on its name, normalizedNumber and id.
 */
package com.renvobex.zesondialer.database.entities;

public class ContactEntity {
    public long id;
    public String name;
    public String number;
    public String normalizedNumber;
    public String t9Key;
    public String photoUri;
}
