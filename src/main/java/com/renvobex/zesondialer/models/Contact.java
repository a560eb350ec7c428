/*
 * Immutable contact row for the contacts list, holding an id, name, number and photo URI.
 * fromEntity copies these four fields unchanged from a Room ContactEntity, and the constructor
 * takes them directly.
 */
package com.renvobex.zesondialer.models;

import com.renvobex.zesondialer.database.entities.ContactEntity;

public class Contact {
    public final long id;
    public final String name;
    public final String number;
    public final String photoUri;

    public Contact(long id, String name, String number, String photoUri) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.photoUri = photoUri;
    }

    /** Creates a Contact from the Room entity. */
    public static Contact fromEntity(ContactEntity entity) {
        return new Contact(entity.id, entity.name, entity.number, entity.photoUri);
    }
}
