/*
 * Room access to the cached call log. upsertAll writes the rows read from the system log and
 * deleteMissing prunes the ids that were not read again; both observe methods list the newest call
 * first, and the two deletes mirror the ones made in the system log.
 */
package com.renvobex.zesondialer.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Upsert;

import com.renvobex.zesondialer.database.entities.CallLogEntity;

import java.util.List;

@Dao
public interface CallLogDao {

    @Upsert
    void upsertAll(List<CallLogEntity> calls);

    /** Deletes every cached call whose id is not in {@code keep}. */
    @Query("DELETE FROM call_log WHERE id NOT IN (:keep)")
    void deleteMissing(List<Long> keep);

    @Query("SELECT * FROM call_log ORDER BY date DESC")
    LiveData<List<CallLogEntity>> observeAll();

    /** Calls whose stored number equals {@code number} exactly, newest first. */
    @Query("SELECT * FROM call_log WHERE number = :number ORDER BY date DESC")
    LiveData<List<CallLogEntity>> observeByNumber(String number);

    @Query("DELETE FROM call_log WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM call_log")
    void clearAll();
}
