/*
 * Stand-in for the Connexion API, the server behind api.campuslink.example, which can't be had
 * here. It serves, in memory, only the six routes that ConnexionBroker allows, with the app's own
 * models: publish stores a ConnexionOffer for the caller's token, unpublish removes it, mine lists
 * the token's offers, nearby lists every offer with its distance from a point, and avis rates or
 * shows one offer. A request without a bearer token gets 401.
 */
package stubs

import com.uq.platform.connexion.shared.ConnexionOffer
import com.uq.platform.connexion.shared.ConnexionOfferDraft
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ConnexionApiStub : Dispatcher() {
    private class Stored(val token: String, val latitude: Double, val longitude: Double, var offer: ConnexionOffer)

    private val offers = LinkedHashMap<String, Stored>()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(offers) {
        try {
            route(request)
        } catch (error: Exception) { // a body or query that is missing or malformed
            answer(400, buildJsonObject { put("status", "error"); put("message", "${error.message}") })
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val authorization = request.getHeader("Authorization").orEmpty()
        val token = authorization.removePrefix("Bearer ").trim()
        if (!authorization.startsWith("Bearer ") || token.isEmpty()) {
            return answer(401, buildJsonObject { put("status", "error"); put("message", "unauthorized") })
        }
        val url = request.requestUrl!!
        val text = request.body.readUtf8()
        val body by lazy { Json.parseToJsonElement(text).jsonObject }
        return when ("${request.method} ${url.encodedPath}") {
            "POST /api/connexion/publish" -> {
                val draft = Json.decodeFromString<ConnexionOfferDraft>(text)
                val id = UUID.randomUUID().toString()
                offers[id] = Stored(
                    token, draft.latitude, draft.longitude,
                    ConnexionOffer(
                        id = id, nom = draft.nom, photo = draft.photo, reseau = draft.reseau, signal = draft.signal,
                        debitMbps = draft.debitMbps, latenceMs = draft.latenceMs, mesureeA = draft.mesureeA,
                    ),
                )
                answer(200, buildJsonObject { put("id", id) })
            }
            "POST /api/connexion/unpublish" -> {
                val id = body["id"]!!.jsonPrimitive.content
                if (offers[id]?.token != token) return notFound()
                offers.remove(id)
                answer(200, buildJsonObject { put("status", "ok") })
            }
            "GET /api/connexion/mine" -> list(offers.values.filter { it.token == token }.map { it.offer })
            "GET /api/connexion/nearby" -> {
                val lat = url.queryParameter("lat")!!.toDouble()
                val lng = url.queryParameter("lng")!!.toDouble()
                list(offers.values.map { it.offer.copy(distanceKm = distanceKm(lat, lng, it.latitude, it.longitude)) })
            }
            "POST /api/connexion/avis" -> {
                val stored = offers[body["id"]!!.jsonPrimitive.content] ?: return notFound()
                val note = body["note"]!!.jsonPrimitive.double
                val offer = stored.offer
                val total = offer.avisTotal + 1
                stored.offer = offer.copy(avisTotal = total, avisMoyenne = ((offer.avisMoyenne ?: 0.0) * offer.avisTotal + note) / total)
                answer(200, Json.encodeToJsonElement(stored.offer))
            }
            "GET /api/connexion/avis" -> {
                val stored = offers[url.queryParameter("id")] ?: return notFound()
                answer(200, Json.encodeToJsonElement(stored.offer))
            }
            else -> notFound()
        }
    }

    private fun list(found: List<ConnexionOffer>) = answer(200, buildJsonObject { put("offers", Json.encodeToJsonElement(found)) })

    private fun notFound() = answer(404, buildJsonObject { put("status", "error") })

    private fun answer(code: Int, body: JsonElement) = MockResponse().setResponseCode(code).setBody(body.toString())

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val rad = Math.PI / 180
        val a = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    companion object {
        /** Starts the stand-in on a free port of this machine and points the broker's setting at it, unless it is set. */
        fun startUnlessSet() {
            if (System.getProperty("connexion.api") != null) return
            val server = MockWebServer()
            server.dispatcher = ConnexionApiStub()
            server.start()
            System.setProperty("connexion.api", server.url("/").toString().removeSuffix("/"))
        }
    }
}
