/*
 * Provides end-to-end encryption for chats. Each uid gets a P-256 EC identity key pair, stored as
 * Base64 in one private SharedPreferences file. Direct messages are sealed with AES-GCM under a
 * key hashed from the ECDH secret between one party's private key and the other's public key.
 * Groups share a random AES key that the creator wraps for each member with that same pairwise
 * key, and members cache it per chat id. Every encrypt path draws a fresh IV in encryptAesGcm, and
 * every public decrypt path returns null on any failure.
 */
package com.example.crypto

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MobiLabsCrypto {
    /**
     * Identity keys (priv_/pub_ plus uid), group keys (grp_key_ plus chatId) and the sent-text
     * cache (sent_txt_ plus a hash) all share this file, so the key prefixes must stay distinct.
     */
    private const val PREFS_NAME = "mobilabs_e2ee_keystore_v1"
    private const val EC_CURVE = "secp256r1"
    private const val AES_GCM_MODE = "AES/GCM/NoPadding"
    /**
     * A 128-bit tag makes each ciphertext 16 bytes longer than its plaintext, and both AES helpers
     * must use the same value or decryption fails.
     */
    private const val GCM_TAG_BITS = 128
    private const val GCM_IV_BYTES = 12

    const val SCHEME_DIRECT = "MOBILABS-ECDH-AESGCM-V1"
    const val SCHEME_GROUP = "MOBILABS-GROUP-AESGCM-V1"

    /**
     * This single instance supplies key pairs, group keys and IVs.
     */
    private val secureRandom = SecureRandom()

    /**
     * The first call for a uid generates and persists a pair, and later calls return the stored
     * one. Only public data is returned, and the fingerprint is recomputed each time.
     */
    fun getOrCreateIdentityKeys(context: Context, uid: String): IdentityKeys {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val privKeyKey = "priv_$uid"
        val pubKeyKey = "pub_$uid"

        val existingPriv = prefs.getString(privKeyKey, null)
        val existingPub = prefs.getString(pubKeyKey, null)

        // Both entries must be non-blank. If either is missing, a new pair is generated and
        // overwrites both, so anything encrypted with the old pair can no longer be derived.
        if (!existingPriv.isNullOrBlank() && !existingPub.isNullOrBlank()) {
            return IdentityKeys(
                publicKeyB64 = existingPub,
                fingerprint = computeKeyFingerprint(existingPub)
            )
        }

        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec(EC_CURVE), secureRandom)
        val keyPair = keyPairGenerator.generateKeyPair()

        val privB64 = Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP)
        val pubB64 = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // an immediate loadPrivateKey sees the new entry.
        prefs.edit()
            .putString(privKeyKey, privB64)
            .putString(pubKeyKey, pubB64)
            .apply()

        return IdentityKeys(
            publicKeyB64 = pubB64,
            fingerprint = computeKeyFingerprint(pubB64)
        )
    }

    private fun loadPrivateKey(context: Context, uid: String): PrivateKey {
        // Called first so that a pair always exists; the exception below then fires only if the
        // stored entry is still absent.
        getOrCreateIdentityKeys(context, uid)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val privB64 = prefs.getString("priv_$uid", null)
            ?: throw IllegalArgumentException("Missing E2EE private key for $uid")
        val raw = Base64.decode(privB64, Base64.NO_WRAP)
        val keyFactory = KeyFactory.getInstance("EC")
        // The stored bytes are the PKCS#8 form of PrivateKey.encoded; public keys are stored in
        // X.509 form and decoded to match.
        return keyFactory.generatePrivate(PKCS8EncodedKeySpec(raw))
    }

    private fun decodePublicKey(publicKeyB64: String): PublicKey {
        val raw = Base64.decode(publicKeyB64, Base64.NO_WRAP)
        val keyFactory = KeyFactory.getInstance("EC")
        return keyFactory.generatePublic(X509EncodedKeySpec(raw))
    }

    // AES key = SHA-256(domain label || ECDH shared secret)
    private fun deriveSharedAesKey(privateKey: PrivateKey, peerPublicKeyB64: String): SecretKey {
        val peerPublicKey = decodePublicKey(peerPublicKeyB64)
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(privateKey)
        // ECDH is symmetric: A's private key with B's public key yields the same secret as B's
        // private key with A's public key, so both ends derive the same AES key.
        keyAgreement.doPhase(peerPublicKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        val digest = MessageDigest.getInstance("SHA-256")
        // Both sides must hash the same label before the secret; changing it makes every existing
        // message and wrapped key undecryptable.
        digest.update("MobiLabs-E2EE-v1".toByteArray(Charsets.UTF_8))
        digest.update(sharedSecret)
        val derivedKeyBytes = digest.digest()
        return SecretKeySpec(derivedKeyBytes, "AES")
    }

    fun encryptDirectMessage(
        context: Context,
        uid: String,
        peerPublicKeyB64: String,
        plaintextBytes: ByteArray
    ): EncryptedPayload {
        // Only the public key is used here, placed in the payload so the receiver knows which key
        // to pair with.
        val myKeys = getOrCreateIdentityKeys(context, uid)
        val privateKey = loadPrivateKey(context, uid)
        val aesKey = deriveSharedAesKey(privateKey, peerPublicKeyB64)
        
        val (ctB64, ivB64) = encryptAesGcm(aesKey, plaintextBytes)
        return EncryptedPayload(
            ciphertextB64 = ctB64,
            ivB64 = ivB64,
            senderPublicKeyB64 = myKeys.publicKeyB64
        )
    }

    fun decryptDirectMessage(
        context: Context,
        uid: String,
        peerPublicKeyB64: String,
        ciphertextB64: String,
        ivB64: String
    ): ByteArray? {
        // Because derivation is symmetric, the recipient passes the sender's key, and the sender
        // can read its own message by passing the recipient's key. Bad Base64, a wrong key and a
        // tampered tag all give the same null.
        return try {
            val privateKey = loadPrivateKey(context, uid)
            val aesKey = deriveSharedAesKey(privateKey, peerPublicKeyB64)
            decryptAesGcm(aesKey, ciphertextB64, ivB64)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 32 random bytes form an AES-256 key.
     */
    fun generateGroupAesKey(): ByteArray {
        val key = ByteArray(32)
        secureRandom.nextBytes(key)
        return key
    }

    // Wrapped key format: "<ivB64>:<ciphertextB64>"
    fun wrapGroupKeyForMember(
        context: Context,
        uid: String,
        memberPublicKeyB64: String,
        groupAesKey: ByteArray
    ): String {
        // Wrapping uses the pairwise key between the creator (uid) and the member, so the member
        // must unwrap with the creator's public key.
        val privateKey = loadPrivateKey(context, uid)
        val sharedKey = deriveSharedAesKey(privateKey, memberPublicKeyB64)
        val (ctB64, ivB64) = encryptAesGcm(sharedKey, groupAesKey)
        return "$ivB64:$ctB64"
    }

    fun unwrapGroupKey(
        context: Context,
        uid: String,
        creatorPublicKeyB64: String,
        wrappedKeyStr: String
    ): ByteArray? {
        return try {
            // Base64 output never contains ':', so a well-formed string splits into exactly two
            // parts, with the IV first.
            val parts = wrappedKeyStr.split(":")
            if (parts.size != 2) return null
            val privateKey = loadPrivateKey(context, uid)
            val sharedKey = deriveSharedAesKey(privateKey, creatorPublicKeyB64)
            decryptAesGcm(sharedKey, parts[1], parts[0])
        } catch (_: Exception) {
            null
        }
    }

    fun encryptWithGroupKey(
        groupAesKey: ByteArray,
        senderPublicKeyB64: String,
        plaintextBytes: ByteArray
    ): EncryptedPayload {
        // senderPublicKeyB64 is only passed through to the payload. A key length other than 16, 24
        // or 32 bytes makes cipher init throw.
        val secretKey = SecretKeySpec(groupAesKey, "AES")
        val (ctB64, ivB64) = encryptAesGcm(secretKey, plaintextBytes)
        return EncryptedPayload(
            ciphertextB64 = ctB64,
            ivB64 = ivB64,
            senderPublicKeyB64 = senderPublicKeyB64
        )
    }

    fun decryptWithGroupKey(
        groupAesKey: ByteArray,
        ciphertextB64: String,
        ivB64: String
    ): ByteArray? {
        return try {
            val secretKey = SecretKeySpec(groupAesKey, "AES")
            decryptAesGcm(secretKey, ciphertextB64, ivB64)
        } catch (_: Exception) {
            null
        }
    }

    // Returns (ciphertextB64, ivB64)
    private fun encryptAesGcm(key: SecretKey, plaintext: ByteArray): Pair<String, String> {
        val iv = ByteArray(GCM_IV_BYTES)
        // A fresh random IV for every call keeps a key from encrypting two messages under the same
        // GCM nonce.
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance(AES_GCM_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        // The 16-byte authentication tag is appended to the returned ciphertext.
        val ciphertext = cipher.doFinal(plaintext)
        return Pair(
            Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            Base64.encodeToString(iv, Base64.NO_WRAP)
        )
    }

    private fun decryptAesGcm(key: SecretKey, ciphertextB64: String, ivB64: String): ByteArray {
        val iv = Base64.decode(ivB64, Base64.NO_WRAP)
        val ciphertext = Base64.decode(ciphertextB64, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(AES_GCM_MODE)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        // doFinal checks the tag and throws on any mismatch; the public callers turn that into
        // null.
        return cipher.doFinal(ciphertext)
    }

    fun saveGroupAesKey(context: Context, chatId: String, groupAesKey: ByteArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encoded = Base64.encodeToString(groupAesKey, Base64.NO_WRAP)
        // This overwrites any key already saved for the chat.
        prefs.edit().putString("grp_key_$chatId", encoded).apply()
    }

    fun loadGroupAesKey(context: Context, chatId: String): ByteArray? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val b64 = prefs.getString("grp_key_$chatId", null) ?: return null
        // Corrupt Base64 yields null, just as an absent entry does.
        return try {
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    fun saveSentPlaintextCache(context: Context, ciphertextB64: String, plaintext: String) {
        if (ciphertextB64.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The entry key is the first 24 hex characters of the SHA-256 of the exact Base64 string.
        // Because each encryption uses a new IV, sending the same text twice creates two entries.
        val key = "sent_txt_${sha256Hex(ciphertextB64).take(24)}"
        prefs.edit().putString(key, plaintext).apply()
    }

    fun loadSentPlaintextCache(context: Context, ciphertextB64: String): String? {
        if (ciphertextB64.isBlank()) return null
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "sent_txt_${sha256Hex(ciphertextB64).take(24)}"
        return prefs.getString(key, null)
    }

    fun computeKeyFingerprint(publicKeyB64: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The hash covers the Base64 text, not the decoded key bytes.
        val hash = digest.digest(publicKeyB64.toByteArray(Charsets.UTF_8))
        // 12 bytes become 24 uppercase hex characters, then six groups of four joined by '-', for
        // example "A1B2-C3D4-E5F6-0718-293A-4B5C".
        return hash.take(12).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    fun computeSafetyNumber(key1B64: String, key2B64: String): String {
        // Sorting makes the result independent of argument order, so both parties compute the same
        // number. The 16 hash bytes become 32 hex characters, shown as eight space-separated
        // groups of four.
        val sortedKeys = listOf(key1B64, key2B64).sorted()
        val combined = "${sortedKeys[0]}|${sortedKeys[1]}"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(combined.toByteArray(Charsets.UTF_8))
        val hexStr = hash.take(16).joinToString("") { "%02X".format(it) }
        return hexStr.chunked(4).joinToString(" ")
    }

    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Returns 64 lowercase hex characters, which the sent-text cache keys truncate.
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
