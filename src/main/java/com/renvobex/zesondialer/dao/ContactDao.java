/*
 * Room access to the cached contacts table. upsertAll writes the rows read from the system
 * provider, deleteMissing prunes the ids that were not read again, observeAll serves the list
 * screens sorted by name without regard to case, names without a Latin initial last, and getById
 * reads one row on the caller's thread.
 */
package com.renvobex.zesondialer.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Upsert;

import com.renvobex.zesondialer.database.entities.ContactEntity;

import java.util.List;

@Dao
public interface ContactDao {

    @Upsert
    void upsertAll(List<ContactEntity> contacts);

    /** Deletes every cached contact whose id is not in {@code keep}. */
    @Query("DELETE FROM contacts WHERE id NOT IN (:keep)")
    void deleteMissing(List<Long> keep);

    /** Latin initials, then Bengali, then the rest, so each letter header's group stays whole. */
    @Query("SELECT * FROM contacts ORDER BY CASE WHEN UPPER(SUBSTR(name, 1, 1)) BETWEEN 'A' AND 'Z'"
            + " THEN 0 WHEN UNICODE(name) BETWEEN 2432 AND 2559 THEN 1 ELSE 2 END,"
            + " name COLLATE NOCASE ASC")
    LiveData<List<ContactEntity>> observeAll();

    @Query("SELECT * FROM contacts WHERE id = :id LIMIT 1")
    ContactEntity getById(long id);
}
