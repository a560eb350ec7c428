/*
 * Immutable favorite contact holding an id, name, number and photo URI. fromEntity copies these
 * four fields unchanged from a Room FavoriteEntity, and the constructor takes them directly.
 */
package com.renvobex.zesondialer.models;

import com.renvobex.zesondialer.database.entities.FavoriteEntity;

// Избранный контакт — запись из Room-базы
public class FavoriteContact {
    public final long contactId;
    public final String name;
    public final String number;
    public final String photoUri;

    public FavoriteContact(long contactId, String name, String number, String photoUri) {
        this.contactId = contactId;
        this.name = name;
        this.number = number;
        this.photoUri = photoUri;
    }

    /** Создаёт FavoriteContact из Room-сущности. */
    public static FavoriteContact fromEntity(FavoriteEntity entity) {
        return new FavoriteContact(entity.contactId, entity.name, entity.number, entity.photoUri);
    }
}
