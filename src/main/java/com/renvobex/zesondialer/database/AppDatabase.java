/*
 * The app's Room database: the cached contacts and call log, the favorites and the blocked
 * numbers. getInstance builds it once per process on the application context, and every
 * repository and service shares that one instance through the DAO accessors.
 */
package com.renvobex.zesondialer.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.renvobex.zesondialer.dao.BlockedNumberDao;
import com.renvobex.zesondialer.dao.CallLogDao;
import com.renvobex.zesondialer.dao.ContactDao;
import com.renvobex.zesondialer.dao.FavoriteDao;
import com.renvobex.zesondialer.database.entities.BlockedNumberEntity;
import com.renvobex.zesondialer.database.entities.CallLogEntity;
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.database.entities.FavoriteEntity;

@Database(
        entities = {
                ContactEntity.class,
                FavoriteEntity.class,
                CallLogEntity.class,
                BlockedNumberEntity.class
        },
        version = 1,
        exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "zeson_dialer.db";

    private static volatile AppDatabase instance;

    public abstract ContactDao contactDao();

    public abstract FavoriteDao favoriteDao();

    public abstract CallLogDao callLogDao();

    public abstract BlockedNumberDao blockedNumberDao();

    /** @return the process-wide database, built on first use from the application context. */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
