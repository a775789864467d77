/*
 * Encrypts traffic in two AES-256-GCM layers. The network key is a SHA-256 hash of the shared
 * passphrase. Each per-peer session key is a SHA-256 hash of an ECDH secret, made from this
 * instance's EC keypair and the peer's X.509-encoded public key. establishSession must run for a
 * peer before encrypt and decrypt add the inner session layer; without a session, both fall back
 * to the network layer alone. encrypt applies the session layer and then the network layer, and
 * decrypt reverses that order. Each layer adds 28 bytes, so a dual-layer message grows by 56.
 * Failures are logged and returned as null or false.
 */
package net.almelix.mesh.security

import android.util.Log
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val TAG = "CHAZ-Crypto"

/**
 * Tag length in bits, so GCM appends 16 bytes to every ciphertext.
 */
private const val GCM_TAG_LENGTH = 128

/**
 * IV length in bytes; encryptAesGcm prepends the IV and decryptAesGcm slices it back off.
 */
private const val GCM_IV_LENGTH = 12

private const val AES_KEY_SIZE = 256

/**
 * CHAZ Cryptographic Engine
 *
 * Dual-layer encryption architecture:
 * - Layer 1: Network encryption (AES-256-GCM with group key from passphrase)
 * - Layer 2: Per-session E2E encryption (AES-256-GCM with ECDH-derived key)
 */
class ChazCrypto(private val networkPassphrase: String) {

    // Session keys: peerId -> SessionKeyInfo
    private val sessionKeys = ConcurrentHashMap<String, SessionKeyInfo>()

    // Our identity keypair
    private var localKeyPair: KeyPair
    /**
     * One generator serves both keypair generation and every IV.
     */
    private val secureRandom = SecureRandom()

    // Network group key derived from passphrase
    private val networkKey: SecretKey

    /**
     * encrypt raises messageCount by replacing the map entry with a copy; decrypt never changes
     * it.
     */
    data class SessionKeyInfo(
        val key: SecretKey,
        val createdAtMs: Long = System.currentTimeMillis(),
        val messageCount: Long = 0
    )

    init {
        // Derive network key from passphrase using SHA-256
        val digest = MessageDigest.getInstance("SHA-256")
        /**
         * SHA-256 yields 32 bytes, so every peer with the same passphrase derives the same 256-bit
         * AES key.
         */
        val keyBytes = digest.digest(networkPassphrase.toByteArray(Charsets.UTF_8))
        networkKey = SecretKeySpec(keyBytes, "AES")

        // Generate local EC keypair for ECDH
        val keyGen = KeyPairGenerator.getInstance("EC")
        /**
         * The 256-bit EC public key is shared through getPublicKeyBytes, whose X.509 encoding is
         * the form establishSession parses.
         */
        keyGen.initialize(256, secureRandom)
        localKeyPair = keyGen.generateKeyPair()

        Log.i(TAG, "Crypto engine initialized with dual-layer AES-256-GCM")
    }

    fun getPublicKeyBytes(): ByteArray = localKeyPair.public.encoded

    /**
     * Establish ECDH session with a peer.
     */
    fun establishSession(peerId: String, peerPublicKeyBytes: ByteArray): Boolean {
        try {
            val keyFactory = KeyFactory.getInstance("EC")
            // Malformed or non-EC bytes throw here and make the method return false.
            val peerPublicKey = keyFactory.generatePublic(X509EncodedKeySpec(peerPublicKeyBytes))

            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(localKeyPair.private)
            keyAgreement.doPhase(peerPublicKey, true)
            val sharedSecret = keyAgreement.generateSecret()

            val digest = MessageDigest.getInstance("SHA-256")
            // Hashing the raw shared secret gives both peers the same 32-byte AES key.
            val derivedKey = digest.digest(sharedSecret)
            val aesKey = SecretKeySpec(derivedKey, "AES")

            // Replaces any earlier session for this peer and restarts its message count at 0.
            sessionKeys[peerId] = SessionKeyInfo(key = aesKey)
            Log.i(TAG, "Session established with peer $peerId (PFS)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Session establishment failed for $peerId: ${e.message}")
            return false
        }
    }

    /**
     * Dual-layer encrypt: E2E first (when a session exists), then network.
     */
    fun encrypt(peerId: String, plaintext: ByteArray, dualLayer: Boolean = true): ByteArray? {
        return try {
            var data = plaintext
            if (dualLayer) {
                val sessionInfo = sessionKeys[peerId]
                if (sessionInfo != null) {
                    // The session layer is applied first, so it ends up innermost and the network
                    // layer wraps it.
                    data = encryptAesGcm(data, sessionInfo.key)
                    sessionKeys[peerId] = sessionInfo.copy(messageCount = sessionInfo.messageCount + 1)
                }
            }
            // The network layer is always applied, even when dualLayer is false or no session
            // exists.
            encryptAesGcm(data, networkKey)
        } catch (e: Exception) {
            Log.e(TAG, "Encryption failed: ${e.message}")
            null
        }
    }

    /**
     * Dual-layer decrypt: network first, then E2E (when a session exists).
     */
    fun decrypt(peerId: String, ciphertext: ByteArray, dualLayer: Boolean = true): ByteArray? {
        return try {
            // An input shorter than 13 bytes returns null; a wrong key or altered data throws in
            // doFinal and is caught below.
            val afterNetwork = decryptAesGcm(ciphertext, networkKey) ?: return null
            // Both sides must agree on whether a session exists; otherwise the inner layer is left
            // in place or fails its tag check, and null is returned.
            val sessionInfo = if (dualLayer) sessionKeys[peerId] else null
            if (sessionInfo != null) {
                decryptAesGcm(afterNetwork, sessionInfo.key)
            } else {
                afterNetwork
            }
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed: ${e.message}")
            null
        }
    }

    /** Network-encrypt only. */
    fun encryptNetwork(plaintext: ByteArray): ByteArray? {
        return try { encryptAesGcm(plaintext, networkKey) }
        catch (e: Exception) { Log.e(TAG, "Network encryption failed: ${e.message}"); null }
    }

    /** Network-decrypt only. */
    fun decryptNetwork(ciphertext: ByteArray): ByteArray? {
        return try { decryptAesGcm(ciphertext, networkKey) }
        catch (e: Exception) { Log.e(TAG, "Network decryption failed: ${e.message}"); null }
    }

    /** Regenerate our local keypair. */
    fun rotateSessionKey(peerId: String): Boolean {
        val keyGen = KeyPairGenerator.getInstance("EC")
        keyGen.initialize(256, secureRandom)
        // Only the local keypair changes; existing session keys stay, and the peer needs the new
        // public key and a fresh establishSession. peerId appears only in the log.
        localKeyPair = keyGen.generateKeyPair()
        Log.i(TAG, "Key rotation initiated for peer $peerId")
        return true
    }

    /** Drop all session keys. */
    fun zeroize() {
        // The network key and keypair remain, so after this call encrypt and decrypt use only the
        // network layer.
        sessionKeys.clear()
        Log.w(TAG, "All session keys zeroized")
    }

    fun hasSession(peerId: String) = sessionKeys.containsKey(peerId)
    fun removeSession(peerId: String) { sessionKeys.remove(peerId) }
    fun getSessionInfo(peerId: String) = sessionKeys[peerId]

    // --- Internal ---

    private fun encryptAesGcm(plaintext: ByteArray, key: SecretKey): ByteArray {
        val iv = ByteArray(GCM_IV_LENGTH)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        val encrypted = cipher.doFinal(plaintext)
        // The output is the IV, then the ciphertext, then the tag; a 10-byte plaintext becomes 12
        // + 10 + 16 = 38 bytes.
        return iv + encrypted
    }

    private fun decryptAesGcm(ciphertext: ByteArray, key: SecretKey): ByteArray? {
        // Inputs of 13 to 27 bytes pass this check but throw in doFinal for being shorter than IV
        // plus tag.
        if (ciphertext.size < GCM_IV_LENGTH + 1) return null
        val iv = ciphertext.sliceArray(0 until GCM_IV_LENGTH)
        val encrypted = ciphertext.sliceArray(GCM_IV_LENGTH until ciphertext.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        return cipher.doFinal(encrypted)
    }
}
