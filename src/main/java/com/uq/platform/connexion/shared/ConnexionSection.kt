/*
 * Pairs each connection section with the fixed path segment that identifies it.
 */
package com.uq.platform.connexion.shared

enum class ConnexionSection(val path: String) {
    BUY("acheter"),
    SELL("vendre"),
    MINE("mes-offres"),
    TRUST("confiance"),
}
