/*
 * Holds a connection offer's measured network data and location as one kotlinx-serializable value;
 * three fields use snake_case keys when encoded.
 */
package com.uq.platform.connexion.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only photo may be absent when decoding; every other field has no default and must be present.
 */
@Serializable
data class ConnexionOfferDraft(
    val nom: String,
    val photo: String = "",
    val reseau: String,
    val latitude: Double,
    val longitude: Double,
    @SerialName("debit_mbps") val debitMbps: Double,
    val signal: Double,
    @SerialName("latence_ms") val latenceMs: Double,
    @SerialName("mesuree_a") val mesureeA: Long,
)
