/*
 * Decrypts a configuration body from a server using a per-request handshake. generateHandshake
 * makes a fresh X25519 key pair and a random 12-byte nonce, and returns them in a HandshakeState
 * that also holds the public half and the nonce as Base64 text. decrypt must then be given that
 * same state: it combines the state's private key with the fixed server public key, derives an AES
 * key with HKDF-SHA256 and opens the body with AES-GCM under the state's nonce. A state from a
 * different handshake makes the tag check fail, and decrypt returns null.
 */
package app.catalog;

import kotlin.jvm.internal.Intrinsics;

import android.util.Base64;

import java.security.SecureRandom;

import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

import kotlin.text.Charsets;

import org.bouncycastle.crypto.agreement.X25519Agreement;

import org.bouncycastle.crypto.generators.HKDFBytesGenerator;

public final class ConfigCipher {
   public static final ConfigCipher INSTANCE = new ConfigCipher();
   // Server X25519 public key
   private static final byte[] key = Base64.decode("IZsE3qPZxCZ4L82i6iloetO5/m5sG81EnC28cOwi3Xc=", Base64.DEFAULT);
   /**
    * HKDF info label for this config format, so the derived key differs from any other key drawn
    * from the same shared secret.
    */
   private static final byte[] info;
   /**
    * One generator shared by generateHandshake for both the private key and the nonce.
    */
   private static final SecureRandom random;

   static {
      info = "sokol-config-v1".getBytes(Charsets.UTF_8);
      random = new SecureRandom();
   }

   private ConfigCipher() {
   }

   // X25519 agreement with the server key, HKDF key derivation, then AEAD decryption; null on any failure
   public final String decrypt(byte[] body, HandshakeState handshake) {
      Intrinsics.checkNotNullParameter(body, "body");
      Intrinsics.checkNotNullParameter(handshake, "handshake");
      try {
         X25519PublicKeyParameters serverKey = new X25519PublicKeyParameters(key, 0);
         X25519Agreement agreement = new X25519Agreement();
         agreement.init(handshake.getPrivateKey());
         // X25519 gives a 32-byte shared secret; the buffer is sized from the agreement rather
         // than hard-coded.
         byte[] sharedSecret = new byte[agreement.getAgreementSize()];
         agreement.calculateAgreement(serverKey, sharedSecret, 0);
         HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new org.bouncycastle.crypto.digests.SHA256Digest());
         // No salt is given, so HKDF uses an all-zero salt of hash length; the info label ties the
         // output to this format.
         hkdf.init(new HKDFParameters(sharedSecret, null, info));
         // 32 bytes of key material select AES-256 for the GCM cipher below.
         byte[] derivedKey = new byte[32];
         hkdf.generateBytes(derivedKey, 0, 32);
         org.bouncycastle.crypto.modes.AEADBlockCipher cipher = org.bouncycastle.crypto.modes.GCMBlockCipher.newInstance(org.bouncycastle.crypto.engines.AESEngine.newInstance());
         // false means decrypt; 128 is the tag length in bits; the nonce must be the one made
         // together with this private key; no associated data is authenticated.
         cipher.init(false, new AEADParameters(new KeyParameter(derivedKey), 128, handshake.getNonce(), null));
         // When decrypting, GCM reports the body length minus the 16-byte tag, e.g. a 116-byte
         // body leaves 100 bytes of plaintext.
         byte[] plaintext = new byte[cipher.getOutputSize(body.length)];
         // doFinal writes after the bytes processBytes produced and checks the tag; a wrong key, a
         // wrong nonce or an altered body throws here.
         cipher.doFinal(plaintext, cipher.processBytes(body, 0, body.length, plaintext, 0));
         return new String(plaintext, Charsets.UTF_8);
      } catch (Throwable e) {
         // Every failure, including a body shorter than the tag, is reported only as null, so
         // callers cannot tell the causes apart.
         return null;
      }
   }

   public final HandshakeState generateHandshake() {
      X25519PrivateKeyParameters priv = new X25519PrivateKeyParameters(random);
      byte[] ephemeralPub = new byte[32];
      priv.generatePublicKey().encode(ephemeralPub, 0);
      byte[] nonce = new byte[12];
      random.nextBytes(nonce);
      String ephemeralPublicB64 = Base64.encodeToString(ephemeralPub, Base64.NO_WRAP);
      String nonceB64 = Base64.encodeToString(nonce, Base64.NO_WRAP);
      return new HandshakeState(ephemeralPublicB64, nonceB64, priv, nonce);
   }

   public static final class HandshakeState {
      private final String ephPubB64;
      private final String nonceB64;
      private final X25519PrivateKeyParameters priv;
      private final byte[] nonce;

      public HandshakeState(String ephPubB64, String nonceB64, X25519PrivateKeyParameters priv, byte[] nonce) {
         Intrinsics.checkNotNullParameter(ephPubB64, "ephPubB64");
         Intrinsics.checkNotNullParameter(nonceB64, "nonceB64");
         Intrinsics.checkNotNullParameter(priv, "priv");
         Intrinsics.checkNotNullParameter(nonce, "nonce");
         this.ephPubB64 = ephPubB64;
         this.nonceB64 = nonceB64;
         this.priv = priv;
         this.nonce = nonce;
      }

      public final String getEphPubB64() {
         return this.ephPubB64;
      }

      public final byte[] getNonce() {
         return this.nonce;
      }

      public final String getNonceB64() {
         return this.nonceB64;
      }

      public final X25519PrivateKeyParameters getPrivateKey() {
         return this.priv;
      }
   }
}
