/*
 * Models one connection offer for kotlinx serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.uq.platform.connexion.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, nom and reseau have no defaults, so decoding requires them; absent distanceKm and
 * avisMoyenne stay null rather than zero.
 */
@Serializable
data class ConnexionOffer(
    val id: String,
    val nom: String,
    val photo: String = "",
    val reseau: String,
    val signal: Double = 0.0,
    @SerialName("debit_mbps") val debitMbps: Double = 0.0,
    @SerialName("latence_ms") val latenceMs: Double = 0.0,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("mesuree_a") val mesureeA: Long = 0L,
    @SerialName("mesure_peu_fraiche") val mesurePeuFraiche: Boolean = false,
    val puissance: Double = 0.0,
    @SerialName("avis_total") val avisTotal: Int = 0,
    @SerialName("avis_moyenne") val avisMoyenne: Double? = null
)
