/*
 * Hosts one WebView page inside a Compose shell and passes JSON requests from the page to a
 * ConnexionBroker, answering on the page's message channel. onCreate builds the broker, reads the
 * starting online state and registers a default-network callback before composing, so the shell's
 * online flag and outbox flushing follow connectivity from the first frame. The WebView exists
 * only after ConnexionShell hands it to onWebView, which stores and configures it. The back handlers
 * and onDestroy read that same nullable field. onDestroy releases the WebView, closes
 * ConnexionSession unless the activity is only recreated for a configuration change, and
 * unregisters the callback before the superclass teardown.
 */
package com.uq.platform.connexion.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.uq.platform.connexion.shared.ConnexionAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnexionActivity : ComponentActivity() {
    private lateinit var broker: ConnexionBroker
    private var webView: WebView? = null
    /**
     * This is Compose state, so every write recomposes ConnexionShell. It is written only on the
     * main thread, in onCreate or through runOnUiThread.
     */
    private var onlineState by mutableStateOf(true)
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        broker = ConnexionBroker(this)
        onlineState = broker.isOnline()
        watchNetwork()
        // System back walks the WebView history first. It finishes the activity when there is no
        // history or the WebView is not ready yet.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val currentWebView = webView
                    if (currentWebView?.canGoBack() == true) {
                        currentWebView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                ConnexionShell(
                    online = onlineState,
                    onBack = {
                        if (webView?.canGoBack() == true) webView?.goBack() else finish()
                    },
                    onWebView = { configuredWebView ->
                        webView = configuredWebView
                        configureWebView(configuredWebView)
                    },
                )
            }
        }
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        if (!isChangingConfigurations) ConnexionSession.close()
        // This is null only if watchNetwork never ran, and then nothing is unregistered.
        connectivityCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it)
        }
        super.onDestroy()
    }

    private fun watchNetwork() {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread. The flag is reread from the broker
                // instead of being set to true.
                runOnUiThread {
                    onlineState = broker.isOnline()
                    // Each newly available network starts an outbox flush on the IO dispatcher. It
                    // is tied to lifecycleScope, so it is cancelled when the activity is
                    // destroyed. A flush that fails leaves what it did not send for the next one.
                    lifecycleScope.launch(Dispatchers.IO) {
                        runCatching { broker.flushOutbox() }
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread { onlineState = broker.isOnline() }
            }
        }
        connectivityCallback = callback
        manager.registerDefaultNetworkCallback(callback)
    }

    private fun configureWebView(webView: WebView) {
        // JavaScript is on for the page and the bridge, while DOM storage, file access and content
        // access stay off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
        }
        webView.webViewClient = object : WebViewClient() {
            // Only HTTPS navigation to the trusted host stays inside the WebView.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Returning true cancels the load. For example, a plain http link on the same host
                // yields true, and so does an https link to another host, and nothing here opens
                // them elsewhere.
                return request.url.host != "hub.example" || request.url.scheme != "https"
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                // Location goes only to the hub origin, and only if the app already holds
                // fine-location permission. The final false keeps the answer from being
                // remembered, so the prompt is asked again.
                val allowed = origin == "https://hub.example" &&
                    ContextCompat.checkSelfPermission(
                        this@ConnexionActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                callback.invoke(origin, allowed, false)
            }
        }
        // Where the listener feature is missing, no bridge object is injected and the page cannot
        // reach the broker.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "UqConnexionBridge",
                setOf("https://hub.example"),
            ) { _, message, _, _, reply ->
                handleBridge(message, reply)
            }
        }
        // The page loads last, so both clients and the bridge are in place before it runs.
        webView.loadUrl("https://hub.example/connexion/")
    }

    private fun handleBridge(
        message: WebMessageCompat,
        reply: JavaScriptReplyProxy,
    ) {
        // The reply is posted back on the main thread after the IO work. If the activity is
        // destroyed first, the coroutine is cancelled and no reply is sent.
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                try {
                    // A null message body becomes an empty JSON object. Malformed JSON and broker
                    // failures both land in the catch.
                    broker.execute(JSONObject(message.data ?: "{}"))
                } catch (error: Throwable) {
                    // A failure is shaped like a response, with status 0, a nested body status of
                    // error, and the exception message or a fixed fallback text.
                    JSONObject()
                        .put("status", 0)
                        .put(
                            "body",
                            JSONObject().put("status", "error"),
                        )
                        .put("error", error.message ?: "Bridge Connexion indisponible")
                }
            }
            reply.postMessage(response.toString())
        }
    }
}

/**
 * Builds a dark full-screen page with a top bar, a fixed notice banner and an embedded WebView
 * below them. The caller supplies the connection flag and the callbacks, and receives the WebView
 * so it can set it up and load content itself.
 */
@Composable
private fun ConnexionShell(
    online: Boolean,
    onBack: () -> Unit,
    onWebView: (WebView) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFF0E0A23)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // statusBarsPadding keeps the back button and title below the system status bar, while the
        // column's dark background still fills the area behind it.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("←")
            }
            // weight(1f) gives the title all leftover row width, which pushes the chip to the
            // right edge.
            Text(
                text = "Boutique Connexion",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The chip only shows the online flag as text; its empty onClick means tapping it does
            // nothing.
            AssistChip(
                onClick = {},
                label = { Text(if (online) "En ligne" else "Hors ligne") },
            )
        }

        Text(
            text = ConnexionAvailability.BILLING_UNAVAILABLE,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF2A153F))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color(0xFFFFD166),
            style = MaterialTheme.typography.bodySmall,
        )

        // The factory runs only when the view is first created, so onWebView fires once per entry
        // into composition, before the view is attached. With no update block, recompositions
        // never call it again. fillMaxSize gets only the height left below the bar and banner,
        // because Column measures its children in order.
        AndroidView(
            factory = { context ->
                WebView(context).also { view ->
                    onWebView(view)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
