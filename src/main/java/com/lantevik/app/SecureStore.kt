package com.lantevik.app

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM encryption of the values the app keeps on disk. The random key lives in its own private
 * preferences file, so clearing the account store does not orphan other encrypted values.
 */
object SecureStore {
    private const val PREFS = "tvneo_secure_store_v1"
    private const val KEY_AES = "aes_key"
    private const val PREFIX = "ss1:"
    private const val IV_BYTES = 12
    private lateinit var appContext: Context
    private var key: SecretKey? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @Synchronized
    private fun key(): SecretKey = key ?: run {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_AES, null)
        val secret = if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                prefs.edit().putString(KEY_AES, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
        }
        secret.also { key = it }
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return PREFIX + Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null when the value is blank or is not a blob this store made with its key. */
    fun decrypt(blob: String): String? {
        if (blob.isBlank() || !blob.startsWith(PREFIX)) return null
        return try {
            val bytes = Base64.decode(blob.removePrefix(PREFIX), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, IV_BYTES))
            String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /** A blob of this store comes back decrypted; any other text is a legacy plain value, as it is. */
    fun decryptOrLegacy(value: String): String? = if (value.startsWith(PREFIX)) decrypt(value) else value
}
