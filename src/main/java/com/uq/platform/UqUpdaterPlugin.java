/*
 * Registers a Capacitor plugin named UqUpdater that declares no plugin methods.
 */
package com.uq.platform;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UqUpdater")
public class UqUpdaterPlugin extends Plugin {
}
