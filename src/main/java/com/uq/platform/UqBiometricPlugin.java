package com.uq.platform;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Verrouillage natif via l'écran de confirmation de l'appareil (empreinte /
 * visage si configuré, sinon code de l'appareil). Sert à protéger l'accès au
 * Coffre.
 */
@CapacitorPlugin(name = "UqBiometric")
public class UqBiometricPlugin extends Plugin {

  /**
   * Demande un déverrouillage (empreinte/visage ou code appareil). Résout si
   * validé, rejette sinon.
   */
  @PluginMethod
  public void authenticate(PluginCall call) {
    // Écran de verrouillage natif de l'appareil (empreinte/visage si
    // configuré, code, schéma, ou mot de passe). Disponible sur tout
    // appareil sécurisé.
    KeyguardManager km = (KeyguardManager) getContext()
      .getSystemService(Context.KEYGUARD_SERVICE);
    if (km == null || !km.isDeviceSecure()) {
      call.reject("NO_DEVICE_CREDENTIAL");
      return;
    }
    String title = call.getString("title", "UQ");
    String subtitle = call.getString("subtitle", "Confirme pour déverrouiller ton coffre");
    Intent intent = km.createConfirmDeviceCredentialIntent(title, subtitle);
    if (intent == null) { call.reject("UNAVAILABLE"); return; }
    startActivityForResult(call, intent, "authResult");
  }

  @ActivityCallback
  private void authResult(PluginCall call, ActivityResult result) {
    if (result.getResultCode() == android.app.Activity.RESULT_OK) {
      call.resolve();
    } else {
      call.reject("CANCELLED");
    }
  }
}
