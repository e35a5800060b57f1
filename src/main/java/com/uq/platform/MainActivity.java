/*
 * Launches the Capacitor bridge activity with six app plugins added to it.
 */
package com.uq.platform;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(UqUpdaterPlugin.class);
    registerPlugin(UqCryptoPlugin.class);
    registerPlugin(UqPinnedHttpPlugin.class);
    registerPlugin(UqConnexionPlugin.class);
    registerPlugin(UqSecureScreenPlugin.class);
    registerPlugin(UqBiometricPlugin.class);
    // Called after registration, since the bridge is built here and must already know each plugin.
    super.onCreate(savedInstanceState);
  }
}
