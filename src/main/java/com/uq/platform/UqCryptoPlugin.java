/*
 * Gives the web layer Ed25519 key generation, signing and verification, AES-GCM encryption and
 * decryption, and PBKDF2 key derivation, with keys and binary data passed as unwrapped base64
 * strings. The methods share only constants; each builds its crypto objects per call and, on any
 * exception, rejects with its own error code and the exception message. deriveKey outputs a
 * 32-byte key in the form encrypt and decrypt take, and decrypt reads back the blob layout that
 * encrypt writes.
 */
package com.uq.platform;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature Ed25519 (Ed25519 pur, message NON haché), chiffrement AES-GCM et
 * dérivation de clé PBKDF2. Clés et données échangées en base64.
 */
@CapacitorPlugin(name = "UqCrypto")
public class UqCryptoPlugin extends Plugin {
  private static final String ED = "Ed25519";
  private static final String AES = "AES/GCM/NoPadding";
  /**
   * Tag length in bits, so 16 bytes are appended to each ciphertext.
   */
  private static final int GCM_TAG = 128;
  /**
   * IV length in bytes; encrypt writes this many bytes at the head of the blob and decrypt reads
   * the same count back.
   */
  private static final int GCM_IV = 12;

  @PluginMethod
  public void generateKeyPair(PluginCall call) {
    try {
      // getEncoded gives X.509 SubjectPublicKeyInfo for the public key and PKCS#8 for the private
      // key, the same encodings that verify and sign decode.
      KeyPair kp = KeyPairGenerator.getInstance(ED).generateKeyPair();
      JSObject out = new JSObject();
      out.put("publicKey", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP));
      out.put("privateKey", Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("KEYGEN_FAILED", e.getMessage());
    }
  }

  @PluginMethod
  public void sign(PluginCall call) {
    try {
      String priv = call.getString("privateKey", "");
      String msg = call.getString("data", "");
      // An empty key or message rejects with ARGS before any base64 decoding is tried.
      if (priv.isEmpty() || msg.isEmpty()) { call.reject("ARGS"); return; }
      PrivateKey sk = KeyFactory.getInstance(ED)
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP)));
      Signature s = Signature.getInstance(ED);
      s.initSign(sk);
      // The UTF-8 bytes of the string are signed as they are, with no hashing first; verify must
      // encode the message the same way to match.
      s.update(msg.getBytes(StandardCharsets.UTF_8));
      JSObject out = new JSObject();
      out.put("signature", Base64.encodeToString(s.sign(), Base64.NO_WRAP));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("SIGN_FAILED", e.getMessage());
    }
  }

  @PluginMethod
  public void verify(PluginCall call) {
    try {
      String pub = call.getString("publicKey", "");
      String msg = call.getString("data", "");
      String sig = call.getString("signature", "");
      PublicKey pk = KeyFactory.getInstance(ED)
        .generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP)));
      Signature s = Signature.getInstance(ED);
      s.initVerify(pk);
      s.update(msg.getBytes(StandardCharsets.UTF_8));
      JSObject out = new JSObject();
      // A signature that parses but does not match resolves with valid false; only exceptions,
      // such as from an unreadable key, reject.
      out.put("valid", s.verify(Base64.decode(sig, Base64.NO_WRAP)));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("VERIFY_FAILED", e.getMessage());
    }
  }

  // ─── Symétrique : AES-256-GCM + dérivation PBKDF2 (Coffre E2EE) ───────
  // Format du blob : base64( iv[12] || ciphertext || tag16 ) ;
  // Android JCE produit ciphertext||tag(16) dans doFinal.

  @PluginMethod
  public void encrypt(PluginCall call) {
    try {
      String keyB64 = call.getString("key", "");
      String plain = call.getString("data", "");
      byte[] raw = Base64.decode(keyB64, Base64.NO_WRAP);
      // Key length is not checked here; Cipher.init accepts 16, 24 or 32 raw bytes and throws on
      // others, which rejects with ENCRYPT_FAILED.
      SecretKeySpec key = new SecretKeySpec(raw, "AES");
      // A new random IV on every call keeps the same key from pairing with the same IV twice.
      byte[] iv = new byte[GCM_IV]; new SecureRandom().nextBytes(iv);
      Cipher c = Cipher.getInstance(AES);
      c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG, iv));
      // doFinal returns ciphertext followed by the 16-byte tag, so 5 bytes of text give a 21-byte
      // ct.
      byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      // Blob is iv then ct: in the 5-byte example, 12 + 21 = 33 bytes before base64.
      byte[] blob = new byte[iv.length + ct.length];
      System.arraycopy(iv, 0, blob, 0, iv.length);
      System.arraycopy(ct, 0, blob, iv.length, ct.length);
      JSObject out = new JSObject();
      out.put("data", Base64.encodeToString(blob, Base64.NO_WRAP));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("ENCRYPT_FAILED", e.getMessage());
    }
  }

  @PluginMethod
  public void decrypt(PluginCall call) {
    try {
      String keyB64 = call.getString("key", "");
      byte[] blob = Base64.decode(call.getString("data", ""), Base64.NO_WRAP);
      byte[] iv = Arrays.copyOfRange(blob, 0, GCM_IV);
      // A blob shorter than 12 bytes makes this range start past the end and throw, so decryption
      // rejects with DECRYPT_FAILED.
      byte[] ct = Arrays.copyOfRange(blob, GCM_IV, blob.length);
      SecretKeySpec key = new SecretKeySpec(Base64.decode(keyB64, Base64.NO_WRAP), "AES");
      Cipher c = Cipher.getInstance(AES);
      c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG, iv));
      JSObject out = new JSObject();
      // doFinal checks the tag against key, IV and ciphertext; a wrong key or altered blob throws
      // AEADBadTagException and rejects instead of returning text.
      out.put("data", new String(c.doFinal(ct), StandardCharsets.UTF_8));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("DECRYPT_FAILED", e.getMessage());
    }
  }

  @PluginMethod
  public void deriveKey(PluginCall call) {
    try {
      String pass = call.getString("passphrase", "");
      // Salt is the UTF-8 bytes of this string, not base64 decoded, and a fixed default applies
      // when the call gives none.
      String salt = call.getString("salt", "uq-platform-v1"); // sel par défaut
      int iterations = call.getInt("iterations", 100000);
      SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      // Asks for 256 bits, so the base64 output encodes 32 bytes, a length encrypt and decrypt
      // accept as an AES key.
      PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 256);
      SecretKey key = f.generateSecret(spec);
      JSObject out = new JSObject();
      out.put("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("DERIVE_FAILED", e.getMessage());
    }
  }
}
