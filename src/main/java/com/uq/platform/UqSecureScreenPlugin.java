/*
 * Lets the web layer turn FLAG_SECURE on or off for the activity window and read whether it is
 * set. Each method touches the window inside a task posted to the UI thread and settles the call
 * from there, so the promise resolves only after the flag has changed or been read.
 */
package com.uq.platform;

import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Verrouille la capture d'écran / les aperçus (FLAG_SECURE) quand c'est
 * demandé. FLAG_SECURE masque le contenu dans les captures et la liste des
 * tâches récentes.
 */
@CapacitorPlugin(name = "UqSecureScreen")
public class UqSecureScreenPlugin extends Plugin {

  @PluginMethod
  public void setSecure(PluginCall call) {
    // Omitting secure defaults to true, so a bare call turns protection on.
    Boolean secure = call.getBoolean("secure", true);
    if (secure == null) { call.reject("ARGS"); return; }
    getActivity().runOnUiThread(() -> {
      Window w = getActivity().getWindow();
      if (w == null) { call.reject("NO_WINDOW"); return; }
      if (secure) {
        w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void isSecure(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      Window w = getActivity().getWindow();
      // With no window the result is false rather than a rejection; otherwise the bit is tested in
      // the window's layout flags.
      boolean secure = w != null
        && (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
      JSObject out = new JSObject();
      out.put("secure", secure);
      call.resolve(out);
    });
  }
}
