package com.uq.platform

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start for a person, run as `mvn -q test -Dtest=Launch -Dcalls=FILE` (the normal test
 * run leaves it out). Starts MainActivity and reads FILE, one JSON message per line: a Capacitor
 * message goes to the bridge, a line with "path" to the shown Connexion page, and {"network":
 * "offline"|"online"} switches the device's network. Prints each answer, and the URL that a started
 * activity loads, one JSON line each. -Ddevice.secure=false gives a device without a lock, and
 * -Ddevice.confirm=cancel cancels the device's confirm screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val page = Page(System.getProperty("device.secure") != "false", System.getProperty("device.confirm") != "cancel")
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val message = JSONObject(line)
            when {
                message.has("network") -> page.network(message.getString("network") == "online")
                message.has("path") -> println(page.connexion(message))
                else -> {
                    println(page.post(message))
                    page.startRequested()?.let { println(JSONObject().put("started", it.javaClass.name).put("url", page.loadedUrl(it))) }
                }
            }
        }
    }
}
