/*
 * Starts MainActivity through Page and checks that its Capacitor bridge returns a plugin for each
 * of six names.
 */
package com.uq.platform

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bridgeHoldsTheSixPlugins() {
        val bridge = Page().activity.bridge
        for (name in listOf("UqUpdater", "UqCrypto", "UqPinnedHttp", "UqConnexion", "UqSecureScreen", "UqBiometric")) {
            // The name is the failure message, so a failing run shows which lookup gave null.
            assertNotNull(name, bridge.getPlugin(name))
        }
    }
}
