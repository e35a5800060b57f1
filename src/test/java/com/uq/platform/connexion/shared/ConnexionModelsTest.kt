/*
 * Checks the kotlinx serialization of the Connexion models: a draft encodes with snake_case keys,
 * and an offer decodes only when id, nom and reseau are all present.
 */
package com.uq.platform.connexion.shared

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ConnexionModelsTest {
    @Test
    fun draftUsesSnakeCaseKeys() {
        // photo keeps its default here, and the default Json leaves out values equal to their
        // defaults, which is why its key is not expected.
        val draft = ConnexionOfferDraft("Café", reseau = "UQ", latitude = 45.5, longitude = -73.6, debitMbps = 80.0, signal = -50.0, latenceMs = 12.0, mesureeA = 1L)
        val keys = Json.parseToJsonElement(Json.encodeToString(ConnexionOfferDraft.serializer(), draft)).jsonObject.keys
        assertEquals(setOf("nom", "reseau", "latitude", "longitude", "debit_mbps", "signal", "latence_ms", "mesuree_a"), keys)
    }

    @Test
    fun offerNeedsIdNomAndReseauAndLeavesMissingMeasuresNull() {
        // avis_total fills avisTotal, while the absent distance and average decode as null instead
        // of failing.
        val offer = Json.decodeFromString(ConnexionOffer.serializer(), """{"id":"1","nom":"Café","reseau":"UQ","avis_total":2}""")
        assertNull(offer.distanceKm)
        assertNull(offer.avisMoyenne)
        assertEquals(2, offer.avisTotal)
        // Each string lacks one of id, nom and reseau in turn, and each must be refused.
        for (missing in listOf("""{"nom":"n","reseau":"r"}""", """{"id":"1","reseau":"r"}""", """{"id":"1","nom":"n"}""")) {
            assertThrows(SerializationException::class.java) { Json.decodeFromString(ConnexionOffer.serializer(), missing) }
        }
    }
}
