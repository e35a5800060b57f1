/*
 * Room row for one queued POST: target path, JSON body, the enqueue time that orders replay, and
 * the UQ number of the session that queued it.
 */
package com.uq.platform.connexion.ui

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "connexion_outbox") data class ConnexionOutbox(@PrimaryKey(autoGenerate = true) val id: Long = 0, val path: String, val requestJson: String, val createdAt: Long, val owner: String)
