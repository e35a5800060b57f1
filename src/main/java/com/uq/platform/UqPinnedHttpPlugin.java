package com.uq.platform;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP avec CERTIFICATE PINNING (OkHttp CertificatePinner).
 *
 * Bind l'app aux clés SPKI des certificats attendus : même une autorité de
 * certification compromise ne suffit pas à usurper le backend, car le hash SPKI
 * ne correspond pas → connexion refusée (SSLPeerUnverifiedException).
 */
@CapacitorPlugin(name = "UqPinnedHttp")
public class UqPinnedHttpPlugin extends Plugin {

  // Hash SPKI (sha256, base64) des certificats attendus par hôte.
  private static final CertificatePinner PINNER = new CertificatePinner.Builder()
    .add("api.sample-platform.example", "sha256/nTPTA+i5otuu/MNv+Ru2R+s1oiNIFb0g5/V1q/+MQfQ=")
    .add("sample-platform.example",     "sha256/DQc7m3O0sO4W4/WA5SHHtseqIKSKdkp1jhsx3/UEPZA=")
    .add("*.sample-platform.example",   "sha256/nTPTA+i5otuu/MNv+Ru2R+s1oiNIFb0g5/V1q/+MQfQ=")
    .build();

  private final OkHttpClient client = new OkHttpClient.Builder()
    .certificatePinner(PINNER)
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build();

  @PluginMethod
  public void request(PluginCall call) {
    try {
      String url = call.getString("url", "");
      String method = call.getString("method", "GET").toUpperCase();
      String body = call.getString("body", "");
      JSObject headers = call.getObject("headers", new JSObject());
      if (url.isEmpty()) { call.reject("URL_REQUIRED"); return; }

      Request.Builder rb = new Request.Builder().url(url);
      if (headers != null) {
        Iterator<String> it = headers.keys();
        while (it.hasNext()) {
          String k = it.next();
          try { rb.header(k, String.valueOf(headers.get(k))); } catch (Exception ignored) {}
        }
      }
      // POST, PUT et PATCH exigent un corps : vide si l'appel n'en donne pas.
      boolean needsBody = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
      rb.method(method, (body != null && (!body.isEmpty() || needsBody) && !method.equals("GET"))
        ? RequestBody.create(body, MediaType.parse("application/json")) : null);

      try (Response resp = client.newCall(rb.build()).execute()) {
        String respBody = resp.body() != null ? resp.body().string() : "";
        JSObject out = new JSObject();
        out.put("status", resp.code());
        out.put("body", respBody);
        call.resolve(out);
      }
    } catch (Exception e) {
      // SSLPeerUnverifiedException ici = pin violé → bloqué.
      call.reject("HTTP_FAILED", e.getMessage());
    }
  }
}
