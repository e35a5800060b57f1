/*
 * Declares an empty final class with no fields or methods.
 */
package com.uq.platform;

public final class UqConnexionPlugin$$ExternalSyntheticBackport0 {
}
