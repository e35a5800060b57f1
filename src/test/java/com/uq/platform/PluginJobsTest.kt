/*
 * Calls plugin methods as the page does, through Page.call, which numbers the callbackId, posts
 * the message to the bridge and waits for the answer carrying that id. Successes are read through
 * data, which first asserts success, and refusals through assertRejected, which reads the code
 * from error.message. JUnit builds a new instance for each test, so each test gets its own
 * MainActivity.
 */
package com.uq.platform

import android.view.WindowManager
import com.uq.platform.connexion.ui.ConnexionActivity
import com.uq.platform.connexion.ui.ConnexionSession
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each plugin's job, called through Capacitor's bridge as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    /**
     * A secure device whose confirm screen is accepted; the biometric test flips confirm and
     * builds a second Page for a device without a lock.
     */
    private val page = Page()

    private fun call(plugin: String, method: String, vararg options: Pair<String, Any>): JSONObject =
        page.call(plugin, method, JSONObject(options.toMap()))

    /**
     * Fails with the whole answer as its message when success is false; gives null when the answer
     * has no data object, hence the !! where it is used.
     */
    private fun data(answer: JSONObject) = answer.also { assertTrue("$it", it.getBoolean("success")) }.optJSONObject("data")

    private fun assertRejected(code: String, answer: JSONObject) {
        assertFalse(answer.getBoolean("success"))
        assertEquals(code, answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun cryptoSignsAndVerifies() {
        val keys = data(call("UqCrypto", "generateKeyPair"))!!
        val signature = data(call("UqCrypto", "sign", "privateKey" to keys["privateKey"], "data" to "bonjour"))!!["signature"]
        // The one signature must verify against the signed text and, for any other text, give
        // valid false rather than a refusal.
        for ((text, valid) in listOf("bonjour" to true, "bonsoir" to false)) {
            val answer = call("UqCrypto", "verify", "publicKey" to keys["publicKey"], "data" to text, "signature" to signature)
            assertEquals(valid, data(answer)!!.getBoolean("valid"))
        }
        assertRejected("ARGS", call("UqCrypto", "sign", "privateKey" to keys["privateKey"], "data" to ""))
    }

    @Test
    fun cryptoVaultDecryptsOnlyWithItsKey() {
        // A key is derived anew for each use, so the decrypt below only works if the same
        // passphrase, salt and iteration count give the same key.
        fun key(passphrase: String) = data(call("UqCrypto", "deriveKey", "passphrase" to passphrase, "salt" to "sel", "iterations" to 1000))!!["key"]
        val text = "Crème brûlée à l'érable"
        val sealed = data(call("UqCrypto", "encrypt", "key" to key("phrase"), "data" to text))!!["data"]
        assertEquals(text, data(call("UqCrypto", "decrypt", "key" to key("phrase"), "data" to sealed))!!["data"])
        assertRejected("DECRYPT_FAILED", call("UqCrypto", "decrypt", "key" to key("autre"), "data" to sealed))
    }

    @Test
    fun pinnedHttpReachesALocalServer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(201).setBody("créé"))
            // The method is sent in lower case and the server must receive POST; the header and
            // the body must arrive unchanged.
            val answer = data(call("UqPinnedHttp", "request", "url" to server.url("/offres").toString(), "method" to "post",
                "headers" to JSONObject().put("X-Uq", "1"), "body" to """{"a":1}"""))!!
            assertEquals(201, answer.getInt("status"))
            assertEquals("créé", answer.getString("body"))
            val received = server.takeRequest()
            assertEquals("POST", received.method)
            assertEquals("1", received.getHeader("X-Uq"))
            assertEquals("""{"a":1}""", received.body.readUtf8())
            server.enqueue(MockResponse().setResponseCode(204))
            assertEquals(204, data(call("UqPinnedHttp", "request", "url" to server.url("/offres/1").toString(), "method" to "put"))!!.getInt("status"))
            assertEquals("PUT", server.takeRequest().method)
        }
        assertRejected("URL_REQUIRED", call("UqPinnedHttp", "request", "url" to ""))
    }

    @Test
    fun secureScreenSetsAndClearsFlagSecure() {
        // True and then false, so clearing is checked after setting, both through isSecure and
        // through the window's own FLAG_SECURE bit.
        for (secure in listOf(true, false)) {
            data(call("UqSecureScreen", "setSecure", "secure" to secure))
            assertEquals(secure, data(call("UqSecureScreen", "isSecure"))!!.getBoolean("secure"))
            assertEquals(secure, page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        }
    }

    @Test
    fun biometricFollowsTheDeviceConfirmScreen() {
        // Page answers the confirm screen with RESULT_OK while confirm is true and with
        // RESULT_CANCELED once it is false, which gives CANCELLED.
        data(call("UqBiometric", "authenticate"))
        page.confirm = false
        assertRejected("CANCELLED", call("UqBiometric", "authenticate"))
        assertRejected("NO_DEVICE_CREDENTIAL", Page(secure = false).call("UqBiometric", "authenticate"))
    }

    @Test
    fun connexionOpensTheSessionAndItsScreen() {
        // Both values are trimmed and the UQ number is upper-cased before ConnexionSession keeps
        // them, so " ab12 " becomes AB12.
        data(call("UqConnexion", "open", "token" to " t0k ", "uq" to " ab12 "))
        assertEquals("t0k", ConnexionSession.accessToken)
        assertEquals("AB12", ConnexionSession.uqNumber)
        val shown = page.startRequested() as ConnexionActivity
        assertEquals("https://hub.example/connexion/", page.loadedUrl(shown))
        assertRejected("SESSION_REQUIRED", call("UqConnexion", "open", "token" to " ", "uq" to "ab12"))
    }
}
