/*
 * Room queries behind the broker: cache writes replace by key, outbox inserts get generated ids,
 * and pending returns one owner's queued items oldest first for replay.
 */
package com.uq.platform.connexion.ui

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface ConnexionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putCache(value: ConnexionCache)
    @Query("SELECT * FROM connexion_response_cache WHERE `key` = :key LIMIT 1") suspend fun cache(key: String): ConnexionCache?
    @Insert suspend fun enqueue(value: ConnexionOutbox)
    @Query("SELECT * FROM connexion_outbox WHERE owner = :owner ORDER BY createdAt ASC") suspend fun pending(owner: String): List<ConnexionOutbox>
    @Query("DELETE FROM connexion_outbox WHERE id = :id") suspend fun remove(id: Long)
}
