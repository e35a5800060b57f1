/*
 * Drives the Connexion screen through Page: open calls UqConnexion.open and starts the activity it
 * asked for, and send hands an id, method, path and optional body to that activity's bridge
 * handler and returns its JSON answer. The API behind it is the in-memory ConnexionApiStub server
 * that Page starts unless connexion.api is already set, and Page.network switches the device
 * between online and offline. The tests cover the screen's texts and WebView guards, online
 * answers and their offline cache, the outbox that holds offline writes, and the session token
 * that requests need.
 */
package com.uq.platform.connexion.ui

import android.Manifest
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import com.uq.platform.Page
import com.uq.platform.connexion.shared.ConnexionAvailability
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Connexion screen that UqConnexion.open starts, its page's requests and the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class ConnexionActivityTest {
    private val page = Page()
    /**
     * The API server is kept for as long as connexion.api stays set, so its offers outlive a test;
     * a new random token per test is what makes mine start empty.
     */
    private val token = UUID.randomUUID().toString()

    private fun open(token: String = this.token): ConnexionActivity {
        // The UQ number, which owns the outbox items, is the token's first eight characters.
        page.call("UqConnexion", "open", JSONObject().put("token", token).put("uq", token.take(8)))
        return page.startRequested() as ConnexionActivity
    }

    /**
     * The body goes as a JSON string inside the message, not as a nested object.
     */
    private fun send(method: String, path: String, body: JSONObject? = null): JSONObject =
        page.connexion(JSONObject().put("id", "m").put("method", method).put("path", path).apply { body?.let { put("body", it.toString()) } })

    private fun draft(nom: String) = JSONObject().put("nom", nom).put("reseau", "UQ-Wifi").put("latitude", 45.5).put("longitude", -73.6)
        .put("debit_mbps", 80).put("signal", -50).put("latence_ms", 12).put("mesuree_a", 1765900000)

    /** The outbox items of the open session's UQ number. */
    private fun pending(activity: ConnexionActivity) = runBlocking { ConnexionDatabase.get(activity).dao().pending(ConnexionSession.uqNumber) }

    /**
     * Names in the order the answer lists them, which lets the flush test check ordering.
     */
    private fun names(answer: JSONObject) = answer.getJSONObject("body").getJSONArray("offers").let { offers -> List(offers.length()) { offers.getJSONObject(it).getString("nom") } }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun screenShowsTheShellAndGuardsItsWebView() {
        val activity = open()
        assertTrue(page.texts(activity).containsAll(listOf("Boutique Connexion", "En ligne", ConnexionAvailability.BILLING_UNAVAILABLE)))
        page.network(false)
        assertTrue(page.texts(activity).contains("Hors ligne"))

        val webView = page.webView(activity)!!
        // JavaScript on, while DOM storage, file access and content access are all off.
        with(webView.settings) { assertTrue(javaScriptEnabled && !domStorageEnabled && !allowFileAccess && !allowContentAccess) }
        val client = shadowOf(webView).webViewClient
        // False means the WebView loads the URL itself: only https on the hub's host stays inside,
        // while plain http and another host are overridden.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://hub.example/connexion/acheter")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://hub.example/connexion/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ailleurs.example/")))

        fun locationGranted(origin: String): Boolean {
            var granted: Boolean? = null
            shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
            return granted!!
        }
        // Without the location permission even the hub's origin is refused; once the permission is
        // granted, only the hub's origin is allowed.
        assertFalse(locationGranted("https://hub.example"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(locationGranted("https://hub.example"))
        assertFalse(locationGranted("https://ailleurs.example"))

        // With two history entries the first back press steps back inside the page and leaves the
        // activity open; the second, with no history left, finishes it.
        shadowOf(webView).pushEntryToHistory("https://hub.example/connexion/")
        shadowOf(webView).pushEntryToHistory("https://hub.example/connexion/vendre")
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Destroying the screen closes the session and leaves the token empty.
        page.shown!!.destroy()
        assertEquals("", ConnexionSession.accessToken)
    }

    @Test
    fun onlineAnswersComeFromTheApiAndAreCachedForOffline() {
        open()
        val empty = send("GET", "/api/connexion/mine")
        assertEquals(200, empty.getInt("status"))
        assertFalse(empty.getBoolean("cached"))
        assertTrue(empty.getBoolean("online"))
        assertEquals(emptyList<String>(), names(empty))
        assertEquals(200, send("POST", "/api/connexion/publish", draft("Café")).getInt("status"))
        assertEquals(listOf("Café"), names(send("GET", "/api/connexion/mine")))

        // Offline, mine comes from the cache that the online call above filled, flagged cached and
        // carrying the offline message.
        page.network(false)
        val cached = send("GET", "/api/connexion/mine")
        assertTrue(cached.getBoolean("cached"))
        assertEquals("Données hors ligne", cached.getString("message"))
        assertEquals(listOf("Café"), names(cached))
    }

    @Test
    fun offlineQueuesPublishingAndRefusesTheRest() {
        open()
        // Nearby without a query gets the same refusal online and offline, so it is refused before
        // the network state matters.
        assertEquals("Route Connexion non autorisée.", send("GET", "/api/connexion/nearby").getString("error"))
        page.network(false)
        assertEquals("Route Connexion non autorisée.", send("GET", "/api/connexion/nearby").getString("error"))
        val missing = send("GET", "/api/connexion/mine")
        assertEquals(0, missing.getInt("status"))
        assertEquals("Aucune donnée Connexion en cache.", missing.getString("error"))
        // Offline, publish and unpublish are both kept for later with a 202 and queued true, while
        // other writes such as avis are refused.
        for ((path, body) in listOf("/api/connexion/publish" to draft("Plus tard"), "/api/connexion/unpublish" to JSONObject().put("id", "x"))) {
            val queued = send("POST", path, body)
            assertEquals(202, queued.getInt("status"))
            assertTrue(queued.getBoolean("queued"))
        }
        assertEquals("Action indisponible hors ligne.", send("POST", "/api/connexion/avis", JSONObject().put("id", "x").put("note", 4)).getString("error"))
    }

    @Test
    fun requestsNeedTheSessionTokenWhichOutlivesARotation() {
        open()
        // The token survives the rebuilt activity because it lives in ConnexionSession, not in the
        // activity.
        page.shown!!.recreate()
        assertEquals(200, send("GET", "/api/connexion/mine").getInt("status"))
        ConnexionSession.close()
        assertEquals("Session Connexion expirée.", send("GET", "/api/connexion/mine").getString("error"))
    }

    @Test
    fun reconnectingFlushesTheOutboxOldestFirst() {
        val activity = open()
        page.network(false)
        send("POST", "/api/connexion/publish", draft("Premier"))
        send("POST", "/api/connexion/publish", draft("Second"))
        // The id is unknown to the API, whose unpublish answers 404 for an offer the token does
        // not own, so this item cannot be sent.
        send("POST", "/api/connexion/unpublish", JSONObject().put("id", "inconnu"))
        // Going online starts the flush, and Page.network waits until the screen's coroutines have
        // finished.
        page.network(true)
        val left = pending(activity)
        // Both publishes have left the outbox, while the refused unpublish stays in it.
        assertTrue(left.none { "Premier" in it.requestJson || "Second" in it.requestJson })
        assertTrue(left.any { it.path == "/api/connexion/unpublish" && "inconnu" in it.requestJson })
        val mine = names(send("GET", "/api/connexion/mine"))
        // If Premier is missing, indexOf gives -1, outside the range; if Second is missing, the
        // range 0 until -1 is empty. Since the API lists offers in the order they were stored,
        // this shows the older item was sent first.
        assertTrue(mine.indexOf("Premier") in 0 until mine.indexOf("Second"))
    }

    @Test
    fun queuedItemsWaitForTheirOwnersSession() {
        open()
        page.network(false)
        send("POST", "/api/connexion/publish", draft("À moi"))
        // The item stays queued under the first token's UQ number, so the second session's flush
        // must leave it alone and its mine stays empty.
        page.shown!!.destroy()
        open(UUID.randomUUID().toString())
        page.network(true)
        assertEquals(emptyList<String>(), names(send("GET", "/api/connexion/mine")))
        page.shown!!.destroy()
        open()
        // Offline and then online again gives the reopened first session a reconnection, which is
        // what sends its item.
        page.network(false)
        page.network(true)
        assertEquals(listOf("À moi"), names(send("GET", "/api/connexion/mine")))
    }

    @Test
    fun aFlushThatCannotReachTheApiKeepsTheAppAndTheOutbox() {
        val activity = open()
        page.network(false)
        send("POST", "/api/connexion/publish", draft("Plus tard"))
        // Kept so that the later tests get the API server back.
        val api = System.getProperty("connexion.api")
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            // A server that is started and then shut down gives a URL where nothing listens, so
            // the flush fails to connect.
            System.setProperty("connexion.api", MockWebServer().run { start(); url("").toString().also { shutdown() } })
            page.network(true)
        } finally {
            System.setProperty("connexion.api", api)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(1, pending(activity).size)
    }
}
