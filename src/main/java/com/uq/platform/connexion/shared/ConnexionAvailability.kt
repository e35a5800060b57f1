/*
 * Holds the French user-facing message shown when per-second billing is unavailable.
 */
package com.uq.platform.connexion.shared

object ConnexionAvailability {
    const val BILLING_UNAVAILABLE =
        "La facturation à la seconde n'est pas encore disponible. Reviens bientôt."
}
