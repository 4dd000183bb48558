/*
 * Device stand-in for the Android Keystore, which Robolectric lacks: a security provider named
 * AndroidKeyStore with the key store (load, getKey, containsAlias, deleteEntry), AES key
 * generation from a KeyGenParameterSpec (keys kept by alias with their validity end), and
 * SecretKeyFactory.getKeySpec(key, KeyInfo) giving that validity end. The keys are plain AES keys
 * in memory; AES/GCM itself runs on the platform's cipher provider.
 */
package com.ralderen.app.standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
    put("SecretKeyFactory.AES", Factory::class.java.name)
  }

  class Entry(val key: SecretKey, val spec: KeyGenParameterSpec)

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    /**
     * Returns the plain SecretKeySpec, whose getEncoded gives the raw key bytes, unlike Android,
     * whose Keystore keys give null there.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Always null here, unlike Android, which reports when the entry was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required")
    }
    override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")

    /**
     * The key is a plain in-memory key, and no validity end or purpose from the spec is enforced
     * on use. On Android, using a key past its consumption end makes Cipher.init throw
     * KeyExpiredException.
     */
    override fun engineGenerateKey(): SecretKey {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also(SecureRandom()::nextBytes)
      return SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES).also { entries[spec.keystoreAlias] = Entry(it, spec) }
    }
  }

  class Factory : SecretKeyFactorySpi() {
    override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw InvalidKeySpecException()
    override fun engineTranslateKey(key: SecretKey): SecretKey = key

    override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
      val (alias, entry) = entries.entries.firstOrNull { it.value.key == key } ?: throw InvalidKeySpecException("Not an Android Keystore key")
      val spec = entry.spec
      val digests = if (spec.isDigestsSpecified) spec.digests else emptyArray()
      return KeyInfo(
        alias, false, KeyProperties.ORIGIN_GENERATED, spec.keySize, spec.keyValidityStart, spec.keyValidityForOriginationEnd,
        spec.keyValidityForConsumptionEnd, spec.purposes, spec.encryptionPaddings, spec.signaturePaddings, digests, spec.blockModes,
        false, 0, 0, false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1,
      )
    }
  }

  companion object {
    private val entries = ConcurrentHashMap<String, Entry>()

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
