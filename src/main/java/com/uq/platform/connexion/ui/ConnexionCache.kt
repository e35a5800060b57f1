/*
 * Room row holding the last successful response for one cache key.
 */
package com.uq.platform.connexion.ui

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "connexion_response_cache") data class ConnexionCache(@PrimaryKey val key: String, val responseJson: String, val updatedAt: Long)
