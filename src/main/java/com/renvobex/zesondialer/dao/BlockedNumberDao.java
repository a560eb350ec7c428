/*
 * Room access to the blocked-number list. Lookups and deletes match on the digits column, which
 * holds the normalized form of each number, so callers normalize before they ask.
 */
package com.renvobex.zesondialer.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.renvobex.zesondialer.database.entities.BlockedNumberEntity;

import java.util.List;

@Dao
public interface BlockedNumberDao {

    @Query("SELECT * FROM blocked_numbers ORDER BY dateBlocked DESC")
    LiveData<List<BlockedNumberEntity>> observeAll();

    /** @return the first row blocking these digits, or null when none does. */
    @Query("SELECT * FROM blocked_numbers WHERE digits = :digits LIMIT 1")
    BlockedNumberEntity findByDigits(String digits);

    @Insert
    void insert(BlockedNumberEntity blocked);

    @Query("DELETE FROM blocked_numbers WHERE digits = :digits")
    void deleteByDigits(String digits);
}
