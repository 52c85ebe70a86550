/*
 * Checks ConfigCipher's handshake and decryption by building the server's reply in the test. The
 * reply uses the handshake's private key and the cipher's static key and info, read by reflection,
 * fed through HKDF-SHA256 into an AES-256-GCM key with the handshake nonce. One test checks the
 * sizes and freshness of the encoded ephemeral key and nonce. The other checks that only an
 * untouched reply under its own handshake decrypts.
 */
package app.catalog

import android.util.Base64
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigCipherTest {

    private val cipher = ConfigCipher.INSTANCE

    /** The server's reply to [hs], built without its private key: X25519 gives the same secret from either side. */
    private fun serverBody(hs: ConfigCipher.HandshakeState, text: String): ByteArray {
        // Reads a private static ByteArray of ConfigCipher by name; get(null) works only for a
        // static field, and renaming it fails the test here.
        fun field(name: String) = ConfigCipher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as ByteArray
        val agreement = X25519Agreement().apply { init(hs.privateKey) }
        val secret = ByteArray(agreement.agreementSize).also { agreement.calculateAgreement(X25519PublicKeyParameters(field("key"), 0), it, 0) }
        val key = ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(secret, null, field("info"))) }.generateBytes(it, 0, 32) }
        // A 128-bit tag and no associated data, so decrypt can only open this if it uses the same
        // settings.
        val gcm = GCMBlockCipher.newInstance(AESEngine.newInstance()).apply { init(true, AEADParameters(KeyParameter(key), 128, hs.nonce, null)) }
        val plain = text.toByteArray()
        val out = ByteArray(gcm.getOutputSize(plain.size))
        // doFinal writes after the bytes processBytes already produced and appends the tag.
        gcm.doFinal(out, gcm.processBytes(plain, 0, plain.size, out, 0))
        return out
    }

    @Test fun handshakeGivesAFresh32ByteKeyAnd12ByteNonce() {
        val hs = cipher.generateHandshake()
        val pub = Base64.decode(hs.ephPubB64, Base64.DEFAULT)
        assertEquals(32, pub.size)
        assertArrayEquals(hs.privateKey.generatePublicKey().encoded, pub)
        val nonce = Base64.decode(hs.nonceB64, Base64.DEFAULT)
        assertEquals(12, nonce.size)
        assertArrayEquals(hs.nonce, nonce)
        val other = cipher.generateHandshake()
        // Both values must differ between two handshakes; a repeat of either one fails.
        assertFalse(other.ephPubB64 == hs.ephPubB64 || other.nonceB64 == hs.nonceB64)
    }

    @Test fun decryptOpensItsOwnReplyOnlyUntouched() {
        val hs = cipher.generateHandshake()
        val body = serverBody(hs, """{"outbounds":[]}""")
        assertEquals("""{"outbounds":[]}""", cipher.decrypt(body, hs))
        // Flipping the low bit of byte 3 must fail authentication, and decrypt must return null
        // rather than throw.
        assertNull(cipher.decrypt(body.copyOf().also { it[3] = (it[3].toInt() xor 1).toByte() }, hs))
        // Dropping the last byte cuts the tag short.
        assertNull(cipher.decrypt(body.copyOf(body.size - 1), hs))
        assertNull(cipher.decrypt(body, cipher.generateHandshake()))
    }
}
