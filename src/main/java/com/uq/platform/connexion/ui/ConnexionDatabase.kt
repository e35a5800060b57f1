/*
 * Process-wide Room database holding the response cache and outbox tables; get uses double-checked
 * locking on a volatile field, so concurrent callers share one instance built from the application
 * context. Version 2 adds the outbox's owner column; items queued before it have no owner and are
 * never replayed.
 */
package com.uq.platform.connexion.ui

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ConnexionCache::class, ConnexionOutbox::class], version = 2, exportSchema = false)
abstract class ConnexionDatabase : RoomDatabase() {
    abstract fun dao(): ConnexionDao

    companion object {
        @Volatile private var instance: ConnexionDatabase? = null
        private val addOutboxOwner = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) = db.execSQL("ALTER TABLE connexion_outbox ADD COLUMN owner TEXT NOT NULL DEFAULT ''")
        }
        fun get(context: Context): ConnexionDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ConnexionDatabase::class.java, "uq_connexion.db").addMigrations(addOutboxOwner).build().also { instance = it }
        }
    }
}
