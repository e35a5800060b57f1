/*
 * Keeps one process-wide session: open() stores a trimmed token and UQ number, and close() resets
 * both to empty strings.
 */
package com.uq.platform.connexion.ui

/** Session : token + numéro UQ. */
object ConnexionSession {

    @Volatile
    var accessToken: String = ""
        private set

    @Volatile
    var uqNumber: String = ""
        private set

    fun open(token: String, uq: String) {
        accessToken = token.trim()
        // Trimmed and then uppercased, so " ab12 " is stored as "AB12".
        uqNumber = uq.trim().uppercase()
    }

    fun close() {
        accessToken = ""
        uqNumber = ""
    }
}
