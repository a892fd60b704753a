/*
 * Round-trips MobiLabsCrypto. Identity keys are created or loaded per user id through the context.
 * Direct messages are sealed to a peer's public key, group AES keys are wrapped for a member and
 * stored by group id, and messages are sealed with a group key. Decryption must succeed for both
 * the recipient and the sender. It must return null, without throwing, for the wrong user, altered
 * ciphertext, a malformed wrapped key or an unrelated key.
 */
package com.example.crypto

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobiLabsCryptoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val alice = MobiLabsCrypto.getOrCreateIdentityKeys(ctx, "alice")
    private val bob = MobiLabsCrypto.getOrCreateIdentityKeys(ctx, "bob")

    @Test
    fun directMessageDecryptsForPeerAndSender() {
        val sealed = MobiLabsCrypto.encryptDirectMessage(ctx, "alice", bob.publicKeyB64, "hi bob".toByteArray())
        assertEquals(alice.publicKeyB64, sealed.senderPublicKeyB64)
        val forBob = MobiLabsCrypto.decryptDirectMessage(ctx, "bob", sealed.senderPublicKeyB64, sealed.ciphertextB64, sealed.ivB64)
        // The sender opens her own message using the recipient's public key, and the recipient
        // uses the sender's; both read the same ciphertext and IV.
        val forAlice = MobiLabsCrypto.decryptDirectMessage(ctx, "alice", bob.publicKeyB64, sealed.ciphertextB64, sealed.ivB64)
        assertEquals("hi bob", String(forBob!!))
        assertEquals("hi bob", String(forAlice!!))
        assertEquals(alice, MobiLabsCrypto.getOrCreateIdentityKeys(ctx, "alice"))
    }

    @Test
    fun groupKeyWrappedByCreatorOpensGroupMessages() {
        val groupKey = MobiLabsCrypto.generateGroupAesKey()
        val wrapped = MobiLabsCrypto.wrapGroupKeyForMember(ctx, "alice", bob.publicKeyB64, groupKey)
        // Bob unwraps with the creator's public key; the result must equal the generated key byte
        // for byte.
        val bobsKey = MobiLabsCrypto.unwrapGroupKey(ctx, "bob", alice.publicKeyB64, wrapped)!!
        assertArrayEquals(groupKey, bobsKey)
        // Stores Bob's copy under the group id; decrypting with the loaded copy shows the stored
        // key matches the one used to encrypt.
        MobiLabsCrypto.saveGroupAesKey(ctx, "g1", bobsKey)
        val sealed = MobiLabsCrypto.encryptWithGroupKey(groupKey, alice.publicKeyB64, "hello group".toByteArray())
        val opened = MobiLabsCrypto.decryptWithGroupKey(MobiLabsCrypto.loadGroupAesKey(ctx, "g1")!!, sealed.ciphertextB64, sealed.ivB64)
        assertEquals("hello group", String(opened!!))
    }

    @Test
    fun wrongKeyTamperingAndBadInputGiveNull() {
        val carol = MobiLabsCrypto.getOrCreateIdentityKeys(ctx, "carol")
        val sealed = MobiLabsCrypto.encryptDirectMessage(ctx, "alice", bob.publicKeyB64, "secret".toByteArray())
        assertNull(MobiLabsCrypto.decryptDirectMessage(ctx, "carol", alice.publicKeyB64, sealed.ciphertextB64, sealed.ivB64))
        // Changes only the first Base64 character, to B when it was A and to A otherwise, so the
        // string always differs from the original.
        val tampered = (if (sealed.ciphertextB64[0] == 'A') "B" else "A") + sealed.ciphertextB64.drop(1)
        assertNull(MobiLabsCrypto.decryptDirectMessage(ctx, "bob", alice.publicKeyB64, tampered, sealed.ivB64))
        val wrapped = MobiLabsCrypto.wrapGroupKeyForMember(ctx, "alice", bob.publicKeyB64, MobiLabsCrypto.generateGroupAesKey())
        assertNull(MobiLabsCrypto.unwrapGroupKey(ctx, "carol", alice.publicKeyB64, wrapped))
        // A wrapped key that doesn't parse gives null instead of an exception.
        assertNull(MobiLabsCrypto.unwrapGroupKey(ctx, "bob", alice.publicKeyB64, "no-separator"))
        assertNull(MobiLabsCrypto.decryptWithGroupKey(ByteArray(32), sealed.ciphertextB64, sealed.ivB64))
        // each encryption draws a fresh IV; both parties compute one safety number
        assertNotEquals(sealed.ivB64, MobiLabsCrypto.encryptDirectMessage(ctx, "alice", bob.publicKeyB64, "secret".toByteArray()).ivB64)
        // Swapping the two public keys gives the same safety number.
        assertEquals(MobiLabsCrypto.computeSafetyNumber(alice.publicKeyB64, carol.publicKeyB64), MobiLabsCrypto.computeSafetyNumber(carol.publicKeyB64, alice.publicKeyB64))
    }
}
