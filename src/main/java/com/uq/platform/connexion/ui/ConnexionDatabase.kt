/*
 * Process-wide Room database holding the response cache and outbox tables; get uses double-checked
 * locking on a volatile field, so concurrent callers share one instance built from the application
 * context.
 */
package com.uq.platform.connexion.ui

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ConnexionCache::class, ConnexionOutbox::class], version = 1, exportSchema = false)
abstract class ConnexionDatabase : RoomDatabase() {
    abstract fun dao(): ConnexionDao

    companion object {
        @Volatile private var instance: ConnexionDatabase? = null
        fun get(context: Context): ConnexionDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ConnexionDatabase::class.java, "uq_connexion.db").build().also { instance = it }
        }
    }
}
