/*
 * Builds a dark full-screen page with a top bar, a fixed notice banner and an embedded WebView
 * below them. The caller supplies the connection flag and the callbacks, and receives the WebView
 * so it can set it up and load content itself.
 */
package com.uq.platform.connexion.ui

import android.webkit.WebView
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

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
            text = "La facturation à la seconde n'est pas encore disponible. Reviens bientôt.",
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
