/*
 * Tests group chats with several users taking turns on one app and one shared Firestore. Before
 * each switch, `signInAs` removes every saved group room key. A member can then reach a room key
 * only by unwrapping the copy kept for them in the chat's wrappedKeys. `user` onboards a uid so it
 * has a directory entry and public key. `group` and `messages` read raw documents through the
 * repository's converters. `openedBy` replays a member's decryption of a message, giving null when
 * no wrapped key exists for that uid. Each test uses its own uid prefix, so one test's groups and
 * users do not collide with another's.
 */
package com.example.data

import com.example.crypto.MobiLabsCrypto
import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Groups as their members and admins use them, each user signed in on one shared Firestore. */
@RunWith(RobolectricTestRunner::class)
class MobiChatRepositoryGroupsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun signOut() {
        scope.cancel()
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    /** Each user is on a phone of their own: room keys saved by the previous user are not there. */
    private fun signInAs(uid: String) {
        val keystore = app.getSharedPreferences("mobilabs_e2ee_keystore_v1", 0)
        // Only entries whose names start with "grp_key_" are removed. The rest of the key store is
        // kept for the next sign-in.
        keystore.edit().apply { keystore.all.keys.filter { it.startsWith("grp_key_") }.forEach(::remove) }.commit()
        System.setProperty("signin.account", "$uid,$uid@example.com,$uid")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    /** Signs [uid] up with a directory entry (and identity key); returns their public profile. */
    private fun user(uid: String): UserPublic {
        signInAs(uid)
        // The username is the uid lower-cased, for example "G1-Ben" becomes "g1-ben". The display
        // name is the uid itself.
        onMain { repo.saveProfileOnboarding(uid.lowercase(), uid, null, null, false, null) }.getOrThrow()
        return onMain { repo.fetchUserById(uid) }!!
    }

    /**
     * Reads the chat document fresh on each call, so every check sees the state after the previous
     * step.
     */
    private fun group(id: String) = onMain { repo.toChatRoom(repo.db.collection("chats").document(id).get().await()) }

    private fun messages(id: String) = onMain {
        // Ordered by createdAt, so last() is the most recent message.
        repo.db.collection("chats").document(id).collection("messages").orderBy("createdAt").get().await().documents.map { repo.toEncryptedMessage(it, id) }
    }

    /** The room key as a member's device opens it from a message (the view model's group path). */
    private fun openedBy(uid: String, chat: ChatRoom, msg: EncryptedMessage): String? {
        // Unwrapping uses the sender's public key from the message, together with the key wrapped
        // for `uid`. A missing wrapped key or a failed unwrap yields null.
        val key = MobiLabsCrypto.unwrapGroupKey(app, uid, msg.senderPublicKeyB64, chat.wrappedKeys[uid] ?: return null) ?: return null
        return MobiLabsCrypto.decryptWithGroupKey(key, msg.ciphertextB64, msg.ivB64)?.let { String(it) }
    }

    private fun <T> watch(flow: Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    @Test
    fun aGroupIsCreatedWithItsMembersAndAnAddedMemberOpensTheRoomKey() {
        val ben = user("G1-Ben")
        val cat = user("G1-Cat")
        val ann = user("G1-Ann")
        // Ann signed in last, so she creates the group. The expected members are the creator
        // first, then the named members.
        val id = onMain { repo.createGroupChat("Hikers", listOf(ben.userId), "#6BBE45", "", false) }.getOrThrow()
        val created = group(id)
        assertEquals(listOf("GROUP", "Hikers", "G1-Ann"), listOf(created.chatType, created.title, created.effectiveOwnerId()))
        assertEquals(listOf("G1-Ann", "G1-Ben"), created.memberUids)
        // Ben opens the room key that Ann saved, with Ann's (the creator's) public key
        val benKey = MobiLabsCrypto.unwrapGroupKey(app, ben.userId, ann.publicKeyB64, created.wrappedKeys.getValue(ben.userId))
        // The key Ben unwraps equals the one the creator's device saved for the group.
        assertTrue(benKey.contentEquals(MobiLabsCrypto.loadGroupAesKey(app, id)))

        // Adding Cat posts a system message under the room key, and Cat can open it with her newly
        // wrapped key. The preview shows the same text.
        onMain { repo.addMemberToGroup(created, cat, emptyList(), "Ann") }.getOrThrow()
        val withCat = group(id)
        assertTrue(cat.userId in withCat.memberUids)
        assertEquals("Ann added G1-Cat", openedBy(cat.userId, withCat, messages(id).last()))
        assertEquals("Ann added G1-Cat", withCat.lastMessagePreview)
        // Adding someone who is already a member fails.
        assertTrue(onMain { repo.addMemberToGroup(withCat, cat, emptyList(), "Ann") }.isFailure)
    }

    @Test
    fun publicGroupsAreJoinedAtOnceOrWaitForAnAdminsApproval() {
        val ben = user("G2-Ben")
        val cat = user("G2-Cat")
        val dan = user("G2-Dan")
        user("G2-Ann")
        // The last argument makes the first group public and the second private.
        val open = onMain { repo.createGroupChat("Open club", emptyList(), "#6BBE45", "", true) }.getOrThrow()
        val closed = onMain { repo.createGroupChat("Closed club", emptyList(), "#6BBE45", "", false) }.getOrThrow()
        signInAs(dan.userId)
        // Before approval is switched on, joining a public group is immediate and returns the
        // group id.
        assertEquals(open, onMain { repo.joinPublicGroup(group(open)) }.getOrThrow())
        signInAs("G2-Ann")
        onMain { repo.updateGroupSettings(open, "EVERYONE", "EVERYONE", "EVERYONE", approveNewMembers = true, allowViewOnce = true) }.getOrThrow()

        signInAs(ben.userId)
        val listed = onMain { repo.observePublicGroups().first() }.map { it.id }
        assertTrue(open in listed && closed !in listed)
        // With approval on, a join returns "PENDING:" followed by the title instead of the id. A
        // private group cannot be joined this way at all.
        assertEquals("PENDING:Open club", onMain { repo.joinPublicGroup(group(open)) }.getOrThrow())
        assertTrue(onMain { repo.joinPublicGroup(group(closed)) }.isFailure)
        signInAs(cat.userId)
        onMain { repo.joinPublicGroup(group(open)) }.getOrThrow()
        // Cat's request is only pending, so the member list still has just Ann and Dan.
        assertEquals(listOf("G2-Ann", "G2-Dan"), group(open).memberUids)
        assertTrue("members can't approve", onMain { repo.approveOrDeclinePendingMember(group(open), ben.userId, true, cat, ben, emptyList()) }.isFailure)

        signInAs("G2-Ann")
        val admin = onMain { repo.fetchUserById("G2-Ann") }!!
        // Ben is approved and Cat is declined, which leaves no pending requests.
        onMain { repo.approveOrDeclinePendingMember(group(open), ben.userId, true, admin, ben, emptyList()) }.getOrThrow()
        onMain { repo.approveOrDeclinePendingMember(group(open), cat.userId, false, admin, cat, emptyList()) }.getOrThrow()
        val after = group(open)
        assertEquals(listOf("G2-Ann", "G2-Dan", "G2-Ben"), after.memberUids)
        assertTrue(after.pendingMemberUids.isEmpty())
        // Dan, who joined with no admin there, gets his wrapped key with the admin's next message
        assertEquals(listOf("G2-Ann approved G2-Ben", "G2-Ann approved G2-Ben"), listOf(ben, dan).map { openedBy(it.userId, after, messages(open).last()) })
        // Cat is no longer pending after being declined, so a second decision on her fails.
        assertTrue(onMain { repo.approveOrDeclinePendingMember(after, cat.userId, true, admin, cat, emptyList()) }.isFailure)
    }

    @Test
    fun inviteLinksJoinUntilTheCodeIsReset() {
        val ben = user("G3-Ben")
        val cat = user("G3-Cat")
        user("G3-Ann")
        val id = onMain { repo.createGroupChat("Family", emptyList(), "#6BBE45", "", false) }.getOrThrow()
        val oldCode = group(id).inviteCode
        signInAs(ben.userId)
        // The full join link is accepted, not only the bare code.
        assertEquals(id, onMain { repo.joinGroupViaInviteLink("https://ozara.app/join/$oldCode") }.getOrThrow())
        assertTrue("only admins reset", onMain { repo.resetGroupInviteCode(id) }.isFailure)

        signInAs("G3-Ann")
        val newCode = onMain { repo.resetGroupInviteCode(id) }.getOrThrow()
        signInAs(cat.userId)
        // After a reset, the old code no longer admits anyone.
        assertTrue(onMain { repo.joinGroupViaInviteLink(oldCode) }.isFailure)
        // by id, a private group only takes a request
        assertEquals("PENDING:Family", onMain { repo.joinGroupViaInviteLink("Group ID: $id") }.getOrThrow())
        // The new code admits directly, even though a plain id only produced a request.
        assertEquals(id, onMain { repo.joinGroupViaInviteLink(newCode) }.getOrThrow())
        assertEquals(listOf("G3-Ann", "G3-Ben", "G3-Cat"), group(id).memberUids)
    }

    @Test
    fun adminsChangeRolesAndRemoveMembersAndTheOwnerHandsOverOnLeaving() {
        val ben = user("G4-Ben")
        val cat = user("G4-Cat")
        val ann = user("G4-Ann")
        val id = onMain { repo.createGroupChat("Crew", listOf(ben.userId, cat.userId), "#6BBE45", "", false) }.getOrThrow()
        signInAs(cat.userId)
        // A plain member cannot raise her own role.
        assertTrue(onMain { repo.setMemberAdminRole(group(id), cat.userId, true, cat, "Cat") }.isFailure)

        signInAs(ann.userId)
        onMain { repo.setMemberAdminRole(group(id), ben.userId, true, ann, "Ben") }.getOrThrow()
        assertEquals("ADMIN", group(id).roleFor(ben.userId))
        signInAs(ben.userId)
        // An admin who is not the owner cannot remove the owner.
        assertTrue(onMain { repo.removeGroupMember(group(id), ann.userId, ben, "Ann") }.isFailure)
        onMain { repo.removeGroupMember(group(id), cat.userId, ben, "Cat") }.getOrThrow()
        val withoutCat = group(id)
        // Removal drops both the membership and the member's wrapped room key.
        assertFalse(cat.userId in withoutCat.memberUids || cat.userId in withoutCat.wrappedKeys)
        assertEquals("G4-Ben removed Cat", withoutCat.lastMessagePreview)

        signInAs(ann.userId)
        // The owner leaving passes ownership to the remaining member. Ann's role then reads
        // MEMBER.
        onMain { repo.leaveGroup(id, "Ann") }.getOrThrow()
        val left = group(id)
        assertEquals(listOf("G4-Ben"), left.memberUids)
        assertEquals(listOf("OWNER", "MEMBER"), listOf(left.roleFor(ben.userId), left.roleFor(ann.userId)))
        assertEquals("Ann left", left.lastMessagePreview)
        // Leaving a group one has already left fails.
        assertTrue(onMain { repo.leaveGroup(id, "Ann") }.isFailure)
    }

    @Test
    fun groupSettingsInfoAndCustomisationApplyForThoseAllowed() {
        val ben = user("G5-Ben")
        user("G5-Ann")
        val id = onMain { repo.createGroupChat("Book club", listOf(ben.userId), "#6BBE45", "", false) }.getOrThrow()
        // Positional arguments set who can send, edit and add to ADMINS_ONLY, with no member
        // approval and no view-once. Posts need approval, with a 30-second slow mode.
        onMain { repo.updateGroupSettings(id, "ADMINS_ONLY", "ADMINS_ONLY", "ADMINS_ONLY", false, false, approvePosts = true, slowModeSec = 30) }.getOrThrow()
        onMain { repo.customizeGroup(id, "Readers", "Monthly", "#FF0000", "+256700", "Kampala", "Reel", "LIST", "m1", false, true, false, "AV", null) }.getOrThrow()
        onMain { repo.updateGroupBanner(id, "BANNER") }.getOrThrow()
        val custom = group(id)
        assertEquals(listOf("ADMINS_ONLY", "ADMINS_ONLY", "ADMINS_ONLY"), listOf(custom.whoCanSend, custom.whoCanEdit, custom.whoCanAdd))
        // The group stays private, and the movie price is expected to be hidden.
        assertEquals(listOf(false, true, 30, false), listOf(custom.allowViewOnce, custom.approvePosts, custom.slowModeSec, custom.isPublic))
        assertEquals(listOf("Readers", "Monthly", "#FF0000", "Reel", "LIST", "AV", "BANNER"),
            listOf(custom.title, custom.description, custom.groupColor, custom.cinemaName, custom.cinemaLayout, custom.avatarData, custom.bannerData))
        assertFalse(custom.showMoviePrice)

        onMain { repo.resetGroupCustomization(id) }.getOrThrow()
        val reset = group(id)
        // A reset keeps the title and avatar, empties the cinema name and returns the layout to
        // GRID. Colour and banner both end up null.
        assertEquals(listOf("Readers", "AV", "", "GRID"), listOf(reset.title, reset.avatarData, reset.cinemaName, reset.cinemaLayout))
        assertNull(reset.groupColor ?: reset.bannerData)
        // A blank title is refused.
        assertTrue(onMain { repo.updateGroupInfo(id, " ", "x") }.isFailure)

        signInAs(ben.userId)
        // Under ADMINS_ONLY editing, the plain member Ben is refused info, avatar and
        // customisation changes, and the title stays as Ann set it.
        assertTrue(onMain { repo.updateGroupInfo(id, "Mine", "") }.isFailure)
        assertTrue(onMain { repo.updateGroupAvatar(id, "X") }.isFailure)
        assertTrue(onMain { repo.customizeGroup(id, "Mine", "", "", "", "", "", "GRID", "", true, true, true, null, null) }.isFailure)
        assertEquals("Readers", group(id).title)
        // These refusals are expected to leave the repository's cloud sync error unset.
        assertNull(repo.cloudSyncError.value)
    }

    @Test
    fun postsThatNeedApprovalWaitForAnAdminsReview() {
        val ben = user("G6-Ben")
        val ann = user("G6-Ann")
        val id = onMain { repo.createGroupChat("News", listOf(ben.userId), "#6BBE45", "", false) }.getOrThrow()
        // The watcher is started while Ann, the admin, is signed in. It keeps emitting after Ben
        // signs in.
        val pending = watch(repo.observePendingPosts(id))
        signInAs(ben.userId)
        onMain { repo.submitPendingPost(group(id), ben, "TEXT", "Meeting at 6", null) }.getOrThrow()
        onMain { repo.submitPendingPost(group(id), ben, "TEXT", "Buy my stuff", null) }.getOrThrow()
        runMainLooperUntil { pending()?.size == 2 }
        // The newer post comes first, so the spam post destructures before the meeting post.
        val (spam, meeting) = pending()!!
        assertEquals(listOf("Buy my stuff", "G6-Ben", "PENDING"), listOf(spam.content, spam.authorName, spam.status))
        // Ben is not an admin, so his review is refused and nothing is published.
        assertTrue(onMain { repo.reviewPendingPost(group(id), meeting, true, emptyList()) }.isFailure)
        assertTrue(messages(id).isEmpty())

        signInAs(ann.userId)
        onMain { repo.reviewPendingPost(group(id), meeting, true, emptyList()) }.getOrThrow()
        // Approving publishes the post as a group-scheme message sent in Ben's name. Declining
        // only removes the request.
        onMain { repo.reviewPendingPost(group(id), spam, false, emptyList()) }.getOrThrow()
        runMainLooperUntil { pending()?.isEmpty() == true }
        val published = messages(id).single()
        assertEquals(listOf("G6-Ben", "TEXT", MobiLabsCrypto.SCHEME_GROUP), listOf(published.senderId, published.messageType, published.encryptionScheme))
        assertEquals("Meeting at 6", openedBy(ben.userId, group(id), published))
        // A post already reviewed cannot be reviewed again.
        assertTrue(onMain { repo.reviewPendingPost(group(id), spam, true, emptyList()) }.isFailure)
    }
}
