/*
 * Room access to the favorites table, keyed by contact id. insert replaces the row of the same
 * contact, so setting a favorite twice keeps one row with the newer copy of its fields.
 */
package com.renvobex.zesondialer.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.renvobex.zesondialer.database.entities.FavoriteEntity;

import java.util.List;

@Dao
public interface FavoriteDao {

    @Query("SELECT * FROM favorites ORDER BY name COLLATE NOCASE ASC")
    LiveData<List<FavoriteEntity>> observeAll();

    /** Emits null while the contact is not a favorite. */
    @Query("SELECT * FROM favorites WHERE contactId = :contactId LIMIT 1")
    LiveData<FavoriteEntity> observeByContactId(long contactId);

    @Query("SELECT * FROM favorites WHERE contactId = :contactId LIMIT 1")
    FavoriteEntity getByContactId(long contactId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FavoriteEntity favorite);

    @Query("DELETE FROM favorites WHERE contactId = :contactId")
    void deleteByContactId(long contactId);
}
