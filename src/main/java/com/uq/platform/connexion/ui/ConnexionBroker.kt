/*
 * Routes JSON request messages to the Connexion API and answers each with a JSON envelope carrying
 * the id, status, parsed body, cached flag, message and online flag. execute first checks the
 * route against a fixed allow list. When online it calls the network and refreshes the Room
 * response cache after successful GETs. When offline it serves GETs from that cache and stores
 * publish and unpublish bodies in an outbox under the session's UQ number. flushOutbox later
 * replays that number's items, oldest first, one flush at a time, once connectivity returns, and
 * every request needs a non-blank access token from ConnexionSession.
 */
package com.uq.platform.connexion.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ConnexionBroker(context: Context) {
    private val appContext = context.applicationContext
    private val dao = ConnexionDatabase.get(appContext).dao()
    /**
     * The pinned certificate makes TLS connections to the API host fail unless the server presents
     * a matching key; connects time out after 20 seconds and reads after 30.
     */
    private val client = OkHttpClient.Builder()
        .certificatePinner(CertificatePinner.Builder().add("api.campuslink.example", "sha256/nTPTA+i5otuu/MNv+Ru2R+s1oiNIFb0g5/V1q/+MQfQ=").build())
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val flushing = Mutex()

    /**
     * Never throws: any failure becomes a status 0 reply with the exception text under "error". A
     * missing "method" defaults to GET and is uppercased, so "post" is accepted as POST.
     */
    suspend fun execute(message: JSONObject): JSONObject {
        val id = message.optString("id")
        val method = message.optString("method", "GET").uppercase()
        val path = message.optString("path")
        val body = message.optString("body", "{}")
        return runCatching {
            // Validation runs before the connectivity check, so a disallowed route is rejected the
            // same way online and offline.
            validate(method, path)
            val online = isOnline()
            val key = cacheKey(method, path)
            if (online) {
                val response = request(method, path, body)
                // Only 2xx GET replies are cached, so a 404 leaves any older entry in place, and
                // POST replies are never stored.
                if (method == "GET" && response.first in 200..299) {
                    dao.putCache(ConnexionCache(key, response.second, System.currentTimeMillis()))
                }
                response(id, response.first, response.second)
            } else when {
                // Offline: serve GETs from the cache, queue publish/unpublish for the next flush
                method == "GET" -> {
                    // A cache miss throws, which getOrElse turns into the status 0 error reply.
                    val cached = dao.cache(key) ?: throw IOException("Aucune donnée Connexion en cache.")
                    response(id, 200, cached.responseJson, true, "Données hors ligne")
                }
                // A POST to "/api/connexion/avis" is not queued and falls through to the else
                // branch; queued replies use status 202 with queued true, so callers can tell a
                // deferred send from a delivered one.
                path == "/api/connexion/publish" || path == "/api/connexion/unpublish" -> {
                    dao.enqueue(ConnexionOutbox(requestJson = body, path = path, createdAt = System.currentTimeMillis(), owner = ConnexionSession.uqNumber))
                    JSONObject().put("id", id).put("status", 202).put("queued", true).put("body", JSONObject().put("status", "queued")).put("message", "Offre mise en attente. Elle sera envoyée à la reconnexion.")
                }
                else -> throw IOException("Action indisponible hors ligne.")
            }
        }.getOrElse { error ->
            response(id, 0, """{"status":"error","message":"Connexion indisponible. Vérifie ton réseau."}""").put("error", error.message ?: "Connexion indisponible")
        }
    }

    /**
     * Returns how many items were delivered; an item answered with a non-2xx code stays in the
     * outbox and is retried on the next flush. Every item is sent as POST because only POST routes
     * are ever enqueued.
     */
    suspend fun flushOutbox(): Int = flushing.withLock {
        if (!isOnline()) return 0
        var sent = 0
        dao.pending(ConnexionSession.uqNumber).forEach { item ->
            val response = request("POST", item.path, item.requestJson)
            if (response.first in 200..299) {
                dao.remove(item.id)
                sent++
            }
        }
        return sent
    }

    private fun validate(method: String, path: String) {
        // GETs are allowed for the exact "mine" path or for nearby and avis with a query string,
        // so "/api/connexion/nearby" without "?" is refused.
        val allowed = (method == "GET" && (path == "/api/connexion/mine" || path.startsWith("/api/connexion/nearby?") || path.startsWith("/api/connexion/avis?"))) ||
            (method == "POST" && (path == "/api/connexion/publish" || path == "/api/connexion/unpublish" || path == "/api/connexion/avis"))
        if (!allowed) throw IllegalStateException("Route Connexion non autorisée.")
    }
    private fun request(method: String, path: String, body: String): Pair<Int, String> {
        // The ifBlank branch throws, so no request is sent without a bearer token.
        val token = ConnexionSession.accessToken.ifBlank { throw IllegalStateException("Session Connexion expirée.") }
        val request = Request.Builder()
            .url(System.getProperty("connexion.api", "https://api.campuslink.example") + path)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .apply { if (method == "POST") post(body.toRequestBody("application/json; charset=utf-8".toMediaType())) }
            .build()
        // use closes the response, and a missing body yields "{}".
        return client.newCall(request).execute().use { it.code to (it.body?.string() ?: "{}") }
    }

    fun isOnline(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        // VALIDATED means the system has confirmed internet access through the network, so a
        // connected network that fails that check counts as offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    /**
     * For example, session number "123" with GET "/api/connexion/mine" gives
     * "123:GET:/api/connexion/mine"; different query strings get separate entries.
     */
    private fun cacheKey(method: String, path: String) = "${ConnexionSession.uqNumber}:$method:$path"
    private fun response(id: String, status: Int, body: String, cached: Boolean = false, message: String = ""): JSONObject {
        // A body that is not a JSON object, such as "OK" or a JSON array, is wrapped as {"raw":
        // ...}.
        val json = runCatching { JSONObject(body) }.getOrElse { JSONObject().put("raw", body) }
        return JSONObject().put("id", id).put("status", status).put("body", json).put("cached", cached).put("message", message).put("online", isOnline())
    }
}
