package com.uq.platform

import android.app.Activity
import android.app.KeyguardManager
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.getcapacitor.MessageHandler
import com.uq.platform.connexion.ui.ConnexionActivity
import java.time.Duration
import kotlinx.coroutines.job
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.ConnexionApiStub

/**
 * Plays the web page's and the device's part for the app under Robolectric, for the launcher and
 * the tests: starts MainActivity as Android does from the app's manifest, posts each message to
 * Capacitor's androidBridge as the page does and waits for the answer; answers the device's
 * confirm screen, starts the activities that the app starts, hands the Connexion page's messages to
 * the shown ConnexionActivity and switches the device's network.
 */
class Page(secure: Boolean = true, var confirm: Boolean = true) {
    val activity: MainActivity
    var shown: ActivityController<out Activity>? = null
        private set
    private val connectivity: ConnectivityManager
    private var callbacks = 0

    init {
        ConnexionApiStub.startUnlessSet()
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" },
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
        connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Posts one message (callbackId, pluginId, methodName, options) and returns the bridge's answer. */
    fun post(message: JSONObject): JSONObject {
        val webView = activity.bridge.webView
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return await {
            answerConfirmScreen()
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            val sent = script.substringAfter("window.Capacitor.fromNative(", "").removeSuffix(")")
            sent.takeIf { it.isNotEmpty() }?.let(::JSONObject)?.takeIf { it.optString("callbackId") == message.getString("callbackId") }
        }
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject =
        post(JSONObject().put("callbackId", "${++callbacks}").put("pluginId", pluginId).put("methodName", methodName).put("options", options))

    /** Starts the activity that the app last asked for, from its intent, as Android does. */
    fun startRequested(): Activity? {
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        shown = Robolectric.buildActivity(type, intent).setup()
        return shown!!.get()
    }

    /** The texts that the activity's Compose screen shows. */
    fun texts(of: Activity): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val root = find(of.window.decorView, RootForTest::class.java)!!
        return root.semanticsOwner.getAllSemanticsNodes(true).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    fun webView(of: Activity): WebView? = find(of.window.decorView, WebView::class.java)

    fun loadedUrl(of: Activity): String? = webView(of)?.let { shadowOf(it).lastLoadedUrl }

    private fun <T> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** Hands a message to the shown Connexion page's bridge, as its WebView's message listener does. */
    fun connexion(message: JSONObject): JSONObject {
        var answer: String? = null
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { answer = message }
            override fun postMessage(message: ByteArray) = Unit
        }
        ConnexionActivity::class.java
            .getDeclaredMethod("handleBridge", WebMessageCompat::class.java, JavaScriptReplyProxy::class.java)
            .apply { isAccessible = true }
            .invoke(shown!!.get(), WebMessageCompat(message.toString()), reply)
        return await { answer?.let(::JSONObject) }
    }

    /**
     * Online: the default network, with validated internet; offline: no default network. Robolectric
     * tells the registered network callbacks (onAvailable, onLost) as Android does.
     */
    fun network(online: Boolean) {
        shadowOf(connectivity).setDefaultNetworkActive(online)
        // Waits for the work that the callbacks started in the shown activity, such as an outbox flush.
        (shown?.get() as? ComponentActivity)?.let { activity ->
            await { activity.lifecycleScope.coroutineContext.job.children.none { it.isActive }.takeIf { it } }
        }
    }

    private fun answerConfirmScreen() {
        val started = shadowOf(activity).peekNextStartedActivityForResult() ?: return
        if (started.intent.action != "android.app.action.CONFIRM_DEVICE_CREDENTIAL") return
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the same start, off the list of started activities
        shadowOf(activity).receiveResult(started.intent, if (confirm) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    fun <T> await(answer: () -> T?): T {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }
}
