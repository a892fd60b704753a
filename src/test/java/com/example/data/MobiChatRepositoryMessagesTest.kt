/*
 * Drives one MobiChatRepository through the message paths of two or three users who share one
 * Firestore, switching the signed-in account between steps so that each side reads what the other
 * wrote. Each test onboards its users, opens a chat through directChat, writes through send or a
 * direct repository call, then signs in as the reader and checks what messages returns or what
 * open decrypts with that reader's key. Repository calls run on the main thread through onMain.
 * Flows that must keep updating are collected in scope by watch, and signOut cancels that scope,
 * clears the sign-in property and ends the Firebase session after every test.
 */
package com.example.data

import android.content.Context
import android.net.ConnectivityManager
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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Direct chats and their messages, as two or three users of one Firestore see them. */
@RunWith(RobolectricTestRunner::class)
class MobiChatRepositoryMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)
    /**
     * Main-dispatcher scope for watch collectors. JUnit builds a new instance for each test, so
     * each test gets its own repo and scope, and signOut cancels the scope so no collector
     * outlives its test.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun signOut() {
        scope.cancel()
        // signInAs places the account in this property before signing in, so clearing it keeps one
        // test's account out of the next test.
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    private fun signInAs(user: UserPublic) = signInAs(user.userId, user.displayName)

    private fun signInAs(uid: String, name: String) {
        System.setProperty("signin.account", "$uid,$uid@example.com,$name")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    /** A signed-up user as the directory shows them, with their identity key. */
    private fun onboard(uid: String, name: String): UserPublic {
        signInAs(uid, name)
        // The username is the uid with hyphens turned into underscores, so m1-ann is saved as
        // m1_ann.
        onMain { repo.saveProfileOnboarding(uid.replace("-", "_"), name, null, null, false, null) }.getOrThrow()
        // The profile is read back so that callers hold the same UserPublic, public key included,
        // that other users load; !! fails the test if the save left no readable profile.
        return onMain { repo.fetchUserById(uid) }!!
    }

    /**
     * Starts collecting in scope and returns a reader of the latest value, which stays null until
     * the first emission. Emissions arrive on the main dispatcher, so callers poll the reader
     * inside runMainLooperUntil.
     */
    private fun <T> watch(flow: Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    /** [from] opens the direct chat with [to] and sends; the chat as the view model holds it. */
    private fun directChat(from: UserPublic, to: UserPublic): ChatRoom {
        signInAs(from)
        // The id is the same whichever member opens the chat: the sixth test opens it from the
        // other side and then reads it as "dm_" followed by the two uids, sorted and joined with
        // "_".
        val id = onMain { repo.openOrCreateDirectChat(to) }.getOrThrow()
        // The room is loaded again after opening so that send gets the stored members and keys,
        // not only the id.
        return onMain { repo.loadChatRoom(id) }!!
    }

    /**
     * to is both the direct recipient and the only entry of the recipient list, and null gives an
     * empty list, as the group sends use. A file name is supplied only when bytes are given. The
     * call returns the new message id, which later steps compare against message ids.
     */
    private fun send(chat: ChatRoom, from: UserPublic, to: UserPublic?, type: String, text: String, bytes: ByteArray? = null, viewOnce: Boolean = false) =
        onMain { repo.sendEncryptedMessage(chat, from, to, listOfNotNull(to), type, text, fileName = bytes?.let { "f.bin" }, fileBytes = bytes, viewOnce = viewOnce) }.getOrThrow()

    /**
     * Waits for the first emission of the 50-message window that holds at least count messages, so
     * a reader does not act on a list that lacks the newest writes. The tests destructure the
     * result in send order, oldest first.
     */
    private fun messages(chatId: String, count: Int = 1) = onMain { repo.observeMessages(chatId, 50).first { it.size >= count } }

    /** Opens a direct message as the view model's decryptMessage does for an incoming one. */
    private fun open(reader: String, m: EncryptedMessage) = MobiLabsCrypto.decryptDirectMessage(app, reader, m.senderPublicKeyB64, m.ciphertextB64, m.ivB64)

    @Test
    fun twoUsersExchangeTextAndMediaThatTheOtherDecrypts() {
        val ann = onboard("m1-ann", "Ann")
        val ben = onboard("m1-ben", "Ben")
        val chat = directChat(ann, ben)
        val photo = ByteArray(5_000) { it.toByte() }
        // At 700,000 bytes the video is stored in pieces: the asserts further down expect the
        // chunked marker and a count of 2. The 5,000-byte photo is expected to travel inline.
        val movie = ByteArray(700_000) { (it % 251).toByte() }
        send(chat, ann, ben, "TEXT", "hi Ben")
        send(chat, ann, ben, "IMAGE", "", photo)
        send(chat, ann, ben, "VIDEO", "", movie)

        signInAs(ben)
        // The three messages are read in the order they were sent, which is why destructuring
        // gives text, image and video.
        val (text, image, video) = messages(chat.id, 3)
        assertEquals("hi Ben", String(open("m1-ben", text)!!))
        assertArrayEquals(photo, open("m1-ben", image))
        // A chunked video carries the CHUNKED_V1 marker in its iv field in place of a real iv,
        // along with its chunk count. loadMessageMediaBytes on the next line has to put the chunks
        // back together.
        assertEquals(listOf("CHUNKED_V1", "2"), listOf(video.ivB64, video.chunkCount.toString()))
        assertArrayEquals(movie, onMain { repo.loadMessageMediaBytes(chat.id, video) })
        // The chat list preview names the sender and the media kind rather than any decrypted
        // content.
        assertEquals("Ann: 🎬 Video", onMain { repo.observeMyChats("m1-ben").first { it.isNotEmpty() } }.single().lastMessagePreview)

        // The reply's room is narrowed to the sender alone and its recipient list is empty, yet
        // the other member is still expected to open it, so the direct-chat recipient must not
        // depend on these arguments.
        val replyId = send(onMain { repo.loadChatRoom(chat.id) }!!.copy(memberUids = listOf("m1-ben")), ben, null, "TEXT", "hi Ann")
        signInAs(ann)
        val reply = messages(chat.id, 4).last()
        assertEquals(replyId, reply.id)
        assertEquals("hi Ann", String(open("m1-ann", reply)!!))
    }

    @Test
    fun aMessageSentOfflineWaitsInTheOutboxAndGoesOutOnFlush() {
        val ann = onboard("m2-ann", "Ann")
        val ben = onboard("m2-ben", "Ben")
        val chat = directChat(ann, ben)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = shadowOf(connectivity)
        // The live network info is kept so that it can be restored after the offline phase.
        val online = connectivity.activeNetworkInfo
        val waiting = { onMain { repo.observePendingOutboxCount().first() } }
        // Counts are compared against this baseline rather than zero, because the outbox may
        // already hold entries when the test starts.
        val before = waiting()
        // Clearing the active network makes the repository treat the device as offline.
        network.setActiveNetworkInfo(null)
        val sent = onMain { repo.sendEncryptedMessage(chat, ann, ben, listOf(ben), "TEXT", "later", clientMessageId = "m2-msg") }
        // The send reports failure with a message starting UNAVAILABLE, but the next assert shows
        // that the message is still queued under its client id.
        assertTrue(sent.exceptionOrNull()?.message.orEmpty().startsWith("UNAVAILABLE"))
        assertEquals(listOf(PendingOutboxMessage(chat.id, "m2-msg")), onMain { repo.observePendingOutboxMessages().first() }.filter { it.chatId == chat.id })
        onMain { repo.flushPendingOutboxMessages() }
        // A flush while still offline leaves the message queued, so the count stays at baseline
        // plus one.
        assertEquals(before + 1, waiting())

        network.setActiveNetworkInfo(online)
        onMain { repo.flushPendingOutboxMessages() }
        assertEquals(before, waiting())
        signInAs(ben)
        // After the online flush the recipient finds exactly one message, so the flush delivered
        // it once and not twice.
        assertEquals("later", String(open("m2-ben", messages(chat.id).single())!!))
    }

    @Test
    fun reactionsEditsAndDeletesReachTheOtherSide() {
        val ann = onboard("m3-ann", "Ann")
        val ben = onboard("m3-ben", "Ben")
        val chat = directChat(ann, ben)
        val first = send(chat, ann, ben, "TEXT", "first")
        val second = send(chat, ann, ben, "TEXT", "second")

        signInAs(ben)
        // The recipient reacts to the first message.
        onMain { repo.toggleMessageReaction(chat.id, first, "👍") }.getOrThrow()
        // The recipient may not delete a message that someone else sent; only the failure is
        // checked here.
        assertTrue(onMain { repo.deleteMessage(chat.id, first) }.isFailure)
        signInAs(ann)
        onMain { repo.editTextMessage(chat.id, first, "first, edited") }.getOrThrow()
        onMain { repo.deleteMessage(chat.id, second) }.getOrThrow()

        signInAs(ben)
        // The deleted message stays in the list as a placeholder, so the reader still gets two
        // entries.
        val (edited, deleted) = messages(chat.id, 2)
        assertEquals(mapOf("👍" to listOf("m3-ben")), edited.reactions)
        assertEquals("first, edited", String(open("m3-ben", edited)!!))
        assertTrue(edited.edited)
        // A sender's delete replaces the message type with DELETED and the ciphertext with a fixed
        // marker, rather than removing the document.
        assertEquals("DELETED" to "__MOBI_DELETED__", deleted.messageType to deleted.ciphertextB64)
        // A second toggle with the same emoji removes the reaction, which the sender sees as an
        // empty map further down.
        onMain { repo.toggleMessageReaction(chat.id, first, "👍") }.getOrThrow()
        onMain { repo.deleteMessageForMe(chat.id, first) }.getOrThrow()
        // Deleting for oneself hides the message only from the current user; the sender still sees
        // both messages.
        assertEquals(listOf(second), messages(chat.id).map { it.id })

        signInAs(ann)
        val kept = messages(chat.id, 2).first()
        assertEquals(first to emptyMap<String, List<String>>(), kept.id to kept.reactions)
    }

    @Test
    fun pollVotesPinsAndTypingReachTheOtherSide() {
        val ann = onboard("m4-ann", "Ann")
        val ben = onboard("m4-ben", "Ben")
        val chat = directChat(ann, ben)
        // The poll's question and options are PollCodec-encoded into the message text.
        val poll = send(chat, ann, ben, "POLL", PollCodec.encode("Lunch?", listOf("Rice", "Posho")))
        onMain { repo.pinOrUnpinChatMessage(chat.id, poll, "Lunch?", "Ann") }.getOrThrow()

        signInAs(ben)
        // The sender's chat list is watched while the other user is signed in, so typing changes
        // can be seen arriving.
        val annSees = watch(repo.observeMyChats("m4-ann"))
        onMain { repo.votePoll(chat.id, poll, 0, allowMultiple = false) }.getOrThrow()
        // With allowMultiple false, a second vote replaces the first rather than adding to it.
        onMain { repo.votePoll(chat.id, poll, 1, allowMultiple = false) }.getOrThrow()
        // Index 2 is out of range for a poll with two options, so this vote fails.
        assertTrue(onMain { repo.votePoll(chat.id, poll, 2, allowMultiple = false) }.isFailure)
        // Votes are keyed by the option index as a string, and only the last choice (option 1)
        // remains.
        assertEquals(mapOf("1" to listOf("m4-ben")), messages(chat.id).single().pollVotes)
        val pinned = onMain { repo.observeMyChats("m4-ben").first { it.singleOrNull()?.pinnedMessageId != null } }.single()
        assertEquals(listOf(poll, "Lunch?", "Ann"), listOf(pinned.pinnedMessageId, pinned.pinnedMessagePreview, pinned.pinnedByName))

        onMain { repo.setTypingState(chat.id, true) }.getOrThrow()
        // Typing state is a map keyed by uid; the watcher polls until the map shows the typing
        // user.
        runMainLooperUntil { annSees()?.singleOrNull()?.typingUids?.containsKey("m4-ben") == true }
        onMain { repo.setTypingState(chat.id, false) }.getOrThrow()
        // Setting typing to false removes the uid, leaving an empty map.
        runMainLooperUntil { annSees()?.single()?.typingUids?.isEmpty() == true }
    }

    @Test
    fun viewOnceMediaAndReadReceiptsReachTheSender() {
        val ann = onboard("m5-ann", "Ann")
        val ben = onboard("m5-ben", "Ben")
        val chat = directChat(ann, ben)
        val photo = byteArrayOf(1, 2, 3)
        val once = send(chat, ann, ben, "VIEW_ONCE_PHOTO", "", photo, viewOnce = true)
        send(chat, ann, ben, "TEXT", "did you see it?")

        signInAs(ben)
        // The first emission of the relaying observer is enough: the view-once photo can still be
        // opened before it is marked opened.
        val relayed = onMain { repo.observeAndRelayChatMessages(chat.id, "m5-ben").first() }
        assertArrayEquals(photo, open("m5-ben", relayed.first()))
        assertTrue(onMain { repo.observeAllMyMessages("m5-ben").first() }.map { it.id }.containsAll(relayed.map { it.id }))
        onMain { repo.markViewOnceOpened(chat.id, once) }.getOrThrow()
        onMain { repo.reportViewOnceScreenshot(chat.id, once, "Ben") }.getOrThrow()
        // Only the text message is marked read; the photo is left to show what opening and a
        // screenshot report change.
        onMain { repo.markMessagesDeliveredOrRead(chat.id, listOf(DecryptedChatMessage(relayed.last(), "did you see it?")), isRead = true) }

        signInAs(ann)
        val (opened, text) = messages(chat.id, 2)
        // Once opened, the view-once photo's ciphertext becomes VIEWED and its media is flagged
        // cleared, with the reporter's name recorded. Its delivery state is DELIVERED because it
        // was never marked read.
        assertEquals(listOf("VIEWED", "true", "Ben", "DELIVERED"), listOf(opened.ciphertextB64, "${opened.mediaCleared}", opened.screenshotAlertBy, opened.deliveryState))
        // Marking the text read sets READ and adds the reader to readByUids, which lists both
        // members in uid order.
        assertEquals("READ" to listOf("m5-ann", "m5-ben"), text.deliveryState to text.readByUids)
        // A plain-text transcript of the chat is expected under the app's files directory, in a
        // file whose name starts with the chat id prefix; lines read "name: text".
        val transcript = java.io.File(app.filesDir, "OLI OTYA/Chats").walk().first { it.name.startsWith("dm_m5") }.readText()
        assertTrue(transcript.contains("Ann: did you see it?"))
    }

    @Test
    fun aReceivedPhotoIsForwardedToAnotherChatAndTheUniversalRoom() {
        val ann = onboard("m6-ann", "Ann")
        val ben = onboard("m6-ben", "Ben")
        val cat = onboard("m6-cat", "Cat")
        val photo = ByteArray(2_000) { 7 }
        // directChat signs in as the photo's sender; the next directChat then leaves the
        // forwarding user signed in.
        send(directChat(ben, ann), ben, ann, "IMAGE", "", photo)
        val toCat = directChat(ann, cat)
        // The chat id uses the sorted uids, so "dm_m6-ann_m6-ben" is found even though the other
        // member opened it.
        val received = messages("dm_m6-ann_m6-ben").single()
        val decrypted = DecryptedChatMessage(received, "f.bin", open("m6-ann", received))

        onMain { repo.forwardMessage(decrypted, ann, toCat.id, toUniversal = false) }.getOrThrow()
        // Forwarding to the universal room passes an empty chat id along with toUniversal = true.
        onMain { repo.forwardMessage(decrypted, ann, "", toUniversal = true) }.getOrThrow()
        // A copy whose raw message is marked view-once cannot be forwarded.
        assertTrue(onMain { repo.forwardMessage(decrypted.copy(raw = received.copy(viewOnce = true)), ann, toCat.id, false) }.isFailure)

        signInAs(cat)
        val forwarded = messages(toCat.id).single()
        assertTrue(forwarded.forwarded)
        assertArrayEquals(photo, open("m6-cat", forwarded))
        val posted = onMain { repo.observeUniversalMessages("m6-cat").first { list -> list.any { it.senderId == "m6-ann" } } }.last()
        assertEquals(listOf("IMAGE", "true"), listOf(posted.messageType, "${posted.forwarded}"))
        // The universal room carries the photo as Base64 in mediaData, which decodes back to the
        // original bytes without any key.
        assertArrayEquals(photo, android.util.Base64.decode(posted.mediaData, android.util.Base64.NO_WRAP))
    }

    @Test
    fun theUniversalRoomShowsPostsToEveryoneUntilTheSenderDeletesThem() {
        val ann = onboard("m7-ann", "Ann")
        // The post is made before the second user exists, so a later joiner is expected to see
        // earlier posts.
        val id = onMain { repo.sendUniversalMessage(ann, "TEXT", "hello room", null, null) }.getOrThrow()
        onboard("m7-ben", "Ben")
        val room = watch(repo.observeUniversalMessages("m7-ben"))
        // Readers see the sender's name and the plain text of the post.
        runMainLooperUntil { room()?.any { it.id == id && it.senderName == "Ann" && it.text == "hello room" } == true }
        // The second user is still signed in after onboarding, and only the sender may delete the
        // post.
        assertTrue(onMain { repo.deleteUniversalMessage(id) }.isFailure)

        signInAs(ann)
        onMain { repo.deleteUniversalMessage(id) }.getOrThrow()
        runMainLooperUntil { room()?.none { it.id == id } == true }
    }

    @Test
    fun aBroadcastListSendsTheTextToEachRecipientsDirectChat() {
        val ann = onboard("m8-ann", "Ann")
        val ben = onboard("m8-ben", "Ben")
        val cat = onboard("m8-cat", "Cat")
        val withBen = directChat(ann, ben)
        val list = BroadcastListItem("b1", "Family", listOf("m8-ben", "m8-cat", "m8-ann"), 0L)
        // The list names three members including the sender, but only the two recipients passed
        // get the text, so 2 sends are counted. Only one existing chat is given, so the other
        // recipient's direct chat is opened by the call.
        assertEquals(2, onMain { repo.sendBroadcastMessage(list, listOf(ben, cat), listOf(withBen), ann, "dinner at 8") })

        for (reader in listOf("m8-ben", "m8-cat")) {
            // The uid doubles as the display name here; reading needs only the signed-in uid.
            signInAs(reader, reader)
            val message = messages(listOf("m8-ann", reader).sorted().joinToString("_", "dm_")).single()
            assertEquals("dinner at 8", String(open(reader, message)!!))
        }
    }

    @Test
    fun groupMessagesUseTheKeyThatAMembersWrappedCopyOpensAndArePlainWithoutOne() {
        val ann = onboard("m9-ann", "Ann")
        val ben = onboard("m9-ben", "Ben")
        val cat = onboard("m9-cat", "Cat")
        val key = MobiLabsCrypto.generateGroupAesKey()
        signInAs(ann)
        // The creator wraps the group key for one member only, using that member's public key.
        val wrapped = MobiLabsCrypto.wrapGroupKeyForMember(app, "m9-ann", ben.publicKeyB64, key)
        onMain {
            // The group document is written directly, with a wrapped copy for only one member, so
            // the third member starts without one.
            repo.db.collection("chats").document("g9").set(mapOf("chatType" to "GROUP", "title" to "Nine", "createdBy" to "m9-ann",
                "memberUids" to listOf("m9-ann", "m9-ben", "m9-cat"), "wrappedKeys" to mapOf("m9-ben" to wrapped))).await()
        }
        val group = onMain { repo.loadChatRoom("g9") }!!

        signInAs(cat)
        // A member with no wrapped copy sends in the plain scheme, and the text is stored in
        // ciphertextB64 as it is.
        send(group, cat, null, "TEXT", "no key here")
        signInAs(ben)
        // A member holding a copy seals with the group key.
        send(group, ben, null, "TEXT", "hello group")
        val (plain, sealed) = messages("g9", 2)
        assertEquals(listOf(PLAIN_SCHEME, "no key here"), listOf(plain.encryptionScheme, plain.ciphertextB64))
        assertEquals(MobiLabsCrypto.SCHEME_GROUP, sealed.encryptionScheme)
        assertEquals("hello group", String(MobiLabsCrypto.decryptWithGroupKey(key, sealed.ciphertextB64, sealed.ivB64)!!))
        // After that sealed send, the member who had no copy has one, and it opens with the
        // sealing member's public key rather than the creator's.
        val catsCopy = onMain { repo.loadChatRoom("g9") }!!.wrappedKeys.getValue("m9-cat")
        assertArrayEquals(key, MobiLabsCrypto.unwrapGroupKey(app, "m9-cat", ben.publicKeyB64, catsCopy))

        // Cat, on her own phone, opens the copy that Ben (not the creator) wrapped, and seals her next message
        app.getSharedPreferences("mobilabs_e2ee_keystore_v1", 0).edit().remove("grp_key_g9").commit()
        signInAs(cat)
        send(onMain { repo.loadChatRoom("g9") }!!, cat, null, "TEXT", "now sealed")
        assertEquals(MobiLabsCrypto.SCHEME_GROUP, messages("g9", 3).last().encryptionScheme)
    }

    @Test
    fun disappearingMessagesLeaveTheChatAndThePhoneWhenTheirTimeRunsOut() {
        val ann = onboard("m10-ann", "Ann")
        val ben = onboard("m10-ben", "Ben")
        val chat = directChat(ann, ben)
        // A timer of 1 is set on the chat; the message sent after it is the one that should
        // expire.
        onMain { repo.setChatDisappearingTimer(chat.id, 1) }.getOrThrow()
        // The room is loaded again so that send sees the new timer.
        val id = send(onMain { repo.loadChatRoom(chat.id) }!!, ann, ben, "TEXT", "soon gone")
        // observeChatMessagesWithPending emits a pair whose first part is the message list.
        assertEquals(listOf(id), onMain { repo.observeChatMessagesWithPending(chat.id, "m10-ann").first() }.first.map { it.id })

        // The 1,100 ms sleep outlasts the timer of 1 set above.
        Thread.sleep(1_100)
        assertTrue(onMain { repo.observeMessages(chat.id, 50).first() }.isEmpty())
        assertTrue(onMain { repo.observeChatMessagesWithPending(chat.id, "m10-ann").first() }.first.isEmpty())
        // The local copy may be removed later than the remote one, so the check polls. runBlocking
        // is used because the DAO lookup suspends.
        runMainLooperUntil { runBlocking { repo.localChatDao.getMessageById(id) } == null }
    }

    @Test
    fun aChatStartsByPhoneNumberNameOrGroupTitleAndDeletingItRemovesItWithItsMedia() {
        signInAs("m11-ann", "Ann")
        // The first user saves a phone number and the verified flag; the second user is then
        // onboarded and stays signed in for the lookups.
        onMain { repo.saveProfileOnboarding("m11_ann", "Ann", null, "+256 701 110011", true, null) }.getOrThrow()
        val ben = onboard("m11-ben", "Ben")
        // The local form "0701 110011" matches the stored "+256 701 110011", and the result is the
        // direct chat id.
        val dm = onMain { repo.startChatByPhoneOrName("0701 110011", "") }.getOrThrow()
        assertEquals("dm_m11-ann_m11-ben", dm)
        // A handle with @ and different case finds the same user, whose username was saved as
        // m11_ann.
        assertEquals(dm, onMain { repo.startChatByPhoneOrName("@M11_ann", "") }.getOrThrow())
        // An unmatched number fails with a message that holds the prefix and the name passed in as
        // the second argument.
        assertEquals("NOT_ON_OZARA:Aunt May", onMain { repo.startChatByPhoneOrName("0701 999999", "Aunt May") }.exceptionOrNull()?.message)
        onMain { repo.db.collection("chats").document("g11").set(mapOf("chatType" to "GROUP", "title" to "Book Club", "memberUids" to listOf("m11-ben"))).await() }
        // A group title matches regardless of case when the signed-in user is a member.
        assertEquals("g11", onMain { repo.startChatByPhoneOrName("book club", "") }.getOrThrow())

        onMain { repo.db.collection("chatRequests").document("r11").set(mapOf("fromUid" to "m11-ben", "participantUids" to listOf("m11-ben", "m11-ann"))).await() }
        // A chat request whose participants are the chat's two members shows up for that chat.
        assertEquals(listOf("r11"), onMain { repo.observeChatRequests(dm).first() }.map { it.id })
        // The 400,000-byte video gives chunk documents under the message, which the delete must
        // also remove.
        val video = send(onMain { repo.loadChatRoom(dm) }!!, ben, null, "VIDEO", "", ByteArray(400_000))
        onMain { repo.deleteChat(dm) }.getOrThrow()
        assertTrue(onMain { repo.db.collection("chats/$dm/messages/$video/chunks").get().await() }.documents.isEmpty())
        // No chat remains with the first user as a member, so the chat document itself is gone.
        assertTrue(onMain { repo.db.collection("chats").whereArrayContains("memberUids", "m11-ann").get().await() }.documents.isEmpty())
        // a send to the deleted chat fails for good: it does not wait in the outbox
        val waiting = onMain { repo.observePendingOutboxCount().first() }
        // The room is built directly rather than loaded, because the chat document no longer
        // exists.
        assertTrue(onMain { repo.sendEncryptedMessage(ChatRoom(id = dm, memberUids = listOf("m11-ann", "m11-ben")), ben, null, emptyList(), "TEXT", "anyone?") }.isFailure)
        assertEquals(waiting, onMain { repo.observePendingOutboxCount().first() })
    }
}
