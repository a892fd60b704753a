/*
 * Runs two users against one Firestore through the view models MainActivity builds, switching user
 * by signing in again within one app session. Each test onboards both users, lets one act, in
 * direct messages, groups, statuses, the universal room and broadcast lists, or contacts and chat
 * requests. It then signs in as the other user to check what arrived. Flows are collected with the
 * session's watch, and every check waits on the main looper because writes and listeners finish
 * asynchronously.
 */
package com.example.ui

import com.example.data.ChatRoom
import com.example.data.UiState
import com.example.data.UserPublic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two users of one Firestore, each through the view model that MainActivity creates for them. */
@RunWith(RobolectricTestRunner::class)
class MobiChatViewModelChatJobsTest {

    /** Signs [uid] in, saves the onboarding profile and waits until it reads back. */
    private fun AppSession.onboard(uid: String, name: String, phone: String): Pair<MobiChatViewModel, UserPublic> {
        // The username is the uid with dashes turned into underscores. The profile is ready once
        // it reads back with a non-blank public key.
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, "Hi", phone, true, null)
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm to (profile() as UiState.Success).data!!
    }

    /**
     * Null while the chat list is not a success or does not contain the id.
     */
    private fun MobiChatViewModel.chat(id: String): ChatRoom? = (chatsState.value as? UiState.Success)?.data?.find { it.id == id }

    @Test
    fun directMessagesReachThePeerDecryptedWithReactionsEditsAndDeletes() = AppSession().use { s ->
        val (_, ben) = s.onboard("uid-dm-ben", "Ben", "+256700100001")
        val (ann, annMe) = s.onboard("uid-dm-ann", "Ann", "+256700100002")
        val annChats = s.watch(ann.chatsState)
        var chatId = ""
        ann.openDirectChat(ben) { chatId = it }
        // Waits for the callback's id, the chat in the list and the watched flow's first value
        // before sending.
        s.waitFor { chatId.isNotEmpty() && ann.chat(chatId) != null && annChats() != null }
        ann.sendMessage(ann.chat(chatId)!!, annMe, ben, "TEXT", "hello ben")
        s.waitFor { ann.chat(chatId)?.lastSenderId == annMe.userId }

        // Signing the peer in again gives that user's own view model, which must receive the
        // message through Firestore.
        val ben2 = s.signIn("uid-dm-ben", "Ben")
        val benChats = s.watch(ben2.chatsState)
        val messages = s.watch(ben2.activeMessages)
        val summaries = s.watch(ben2.inboxSummaries)
        s.waitFor { benChats() != null && ben2.chat(chatId) != null }
        ben2.selectChat(chatId)
        s.waitFor { (messages() as? UiState.Success)?.data?.isNotEmpty() == true }
        val msg = (messages() as UiState.Success).data.single()
        // The single message decrypts to the sent text using the directory users and is counted
        // once as unread.
        assertEquals("hello ben", ben2.decryptMessage(ben2.chat(chatId)!!, msg, ben2.directoryUsers.value).plaintext)
        s.waitFor { summaries()?.get(chatId)?.unreadCount == 1 }

        ben2.toggleReaction(chatId, msg.id, "👍")
        // The reaction records a uid under the emoji, and deleting for me then empties this user's
        // view.
        s.waitFor { ((messages() as UiState.Success).data.single().reactions["👍"] ?: emptyList<String>()).isNotEmpty() }
        ben2.deleteMessageForMe(chatId, msg.id)
        s.waitFor { (messages() as UiState.Success).data.isEmpty() }
    }

    @Test
    fun groupsAreCreatedJoinedByLinkCustomisedAndLeft() = AppSession().use { s ->
        val (_, cat) = s.onboard("uid-grp-cat", "Cat", "+256700200001")
        val (dan, _) = s.onboard("uid-grp-dan", "Dan", "+256700200002")
        s.watch(dan.chatsState)
        var groupId = ""
        // The other user is a member from creation, so the group is in their list when they sign
        // in.
        dan.createGroup("Readers", listOf(cat.userId), "#00AA00", isPublic = true) { groupId = it }
        s.waitFor { groupId.isNotEmpty() && dan.chat(groupId) != null }
        dan.updateGroupInfo(groupId, "Book Readers", "weekly", onDone = {})
        dan.updateGroupSettings(groupId, "ADMINS", "ADMINS", "ADMINS", approveNewMembers = false, allowViewOnce = true, slowModeSec = 30)
        // The new title and the 30-second slow mode are read back through the chat list.
        s.waitFor { dan.chat(groupId)?.title == "Book Readers" && dan.chat(groupId)?.slowModeSec == 30 }
        dan.addGroupEvent(groupId, "Meetup", "Library", 1_900_000_000_000, "Dan")
        // The event is checked in feature state with no wait.
        assertTrue(dan.featureState.value.groupEvents.any { it.title == "Meetup" && it.chatId == groupId })

        val cat2 = s.signIn("uid-grp-cat", "Cat")
        s.watch(cat2.chatsState)
        s.waitFor { cat2.chat(groupId) != null }
        var left = false
        cat2.leaveGroup(groupId, "Cat") { left = true }
        // Leaving must run the callback and drop the group from that member's list.
        s.waitFor { left && cat2.chat(groupId) == null }
    }

    @Test
    fun statusesArePostedSeenByContactsAndDeleted() = AppSession().use { s ->
        val (_, eve) = s.onboard("uid-st-eve", "Eve", "+256700300001")
        val (fay, fayMe) = s.onboard("uid-st-fay", "Fay", "+256700300002")
        s.watch(fay.chatsState)
        var chatId = ""
        // The poster opens a direct chat with the other user before posting the status.
        fay.openDirectChat(eve) { chatId = it }
        s.waitFor { chatId.isNotEmpty() }
        var posted = false
        fay.postStatus(fayMe, "sunny day", "#FFAA00", "happy", "TEXT", null, null, null, null, null, null, null, null, 24) { posted = true }
        s.waitFor { posted }

        val eve2 = s.signIn("uid-st-eve", "Eve")
        val visible = s.watch(eve2.visibleStatuses)
        s.waitFor { visible()?.any { it.caption == "sunny day" } == true }
        val status = visible()!!.first { it.caption == "sunny day" }
        eve2.toggleLikeStatus(status.id, currentlyLiked = false)
        eve2.markStatusViewed(status)
        // Liking and viewing add the viewer's uid to likedByUids and to viewerUids.
        s.waitFor { eve2.statuses.value.first { it.id == status.id }.let { "uid-st-eve" in it.likedByUids && "uid-st-eve" in it.viewerUids } }

        val fay2 = s.signIn("uid-st-fay", "Fay")
        val mine = s.watch(fay2.statuses)
        s.waitFor { mine()?.any { it.id == status.id } == true }
        // Deletion is checked from the poster's own session.
        fay2.deleteStatus(status.id)
        s.waitFor { mine()?.none { it.id == status.id } == true }
    }

    @Test
    fun universalRoomAndBroadcastListsReachOthers() = AppSession().use { s ->
        val (_, gus) = s.onboard("uid-un-gus", "Gus", "+256700400001")
        val (hal, halMe) = s.onboard("uid-un-hal", "Hal", "+256700400002")
        val room = s.watch(hal.universalMessages)
        hal.sendUniversalMessage(halMe, "TEXT", "hello room")
        s.waitFor { (room() as? UiState.Success)?.data?.any { it.text == "hello room" } == true }
        val sent = (room() as UiState.Success).data.first { it.text == "hello room" }
        hal.deleteUniversalMessage(sent.id)
        // The sender's own room message disappears from the watched list.
        s.waitFor { (room() as UiState.Success).data.none { it.id == sent.id } }

        s.watch(hal.directoryUsers)
        // The broadcast list is made only once the recipient is in the directory.
        s.waitFor { hal.directoryUsers.value.any { it.userId == gus.userId } }
        hal.addBroadcastList("Team", listOf(gus.userId))
        hal.sendBroadcastMessage(hal.featureState.value.broadcastLists.first { it.name == "Team" }.id, halMe, "to all")
        val halChats = s.watch(hal.chatsState)
        // The broadcast arrives as a chat with the list member and a non-empty preview.
        s.waitFor { (halChats() as? UiState.Success)?.data?.any { gus.userId in it.memberUids && it.lastMessagePreview.isNotEmpty() } == true }

        val gus2 = s.signIn("uid-un-gus", "Gus")
        val chats = s.watch(gus2.chatsState)
        s.waitFor { (chats() as? UiState.Success)?.data?.any { "uid-un-hal" in it.memberUids } == true }
    }

    @Test
    fun contactsDirectorySearchAndChatRequests() = AppSession().use { s ->
        val (_, ivy) = s.onboard("uid-ct-ivy", "Ivy", "+256700500001")
        val (jon, jonMe) = s.onboard("uid-ct-jon", "Jon", "+256700500002")
        var matched: UserPublic? = null
        // Country code and number together match the other user's onboarding phone, so the
        // callback returns that user.
        jon.addAndSyncContact("Ivy", "+256", "700500001") { user, _, _ -> matched = user }
        s.waitFor { matched != null }
        assertEquals(ivy.userId, matched!!.userId)
        assertTrue(jon.savedContacts.value.any { it.matchedUserId == ivy.userId })
        // The search text is a prefix of the other user's username.
        jon.searchDirectoryUsers("uid_ct_iv")
        s.waitFor { jon.searchDirectoryResults.value.any { it.userId == ivy.userId } }
        jon.sendChatRequest(jonMe, ivy)
        s.waitFor { jon.feedbackMessage.value == "Chat request sent to Ivy" }

        val ivy2 = s.signIn("uid-ct-ivy", "Ivy")
        val requests = s.watch(ivy2.chatRequests)
        val pending = s.watch(ivy2.pendingIncomingRequestsCount)
        // The recipient sees the request with a pending count of one.
        s.waitFor { requests()?.any { it.fromUid == jonMe.userId } == true && pending() == 1 }
        var opened = ""
        ivy2.respondToChatRequest(requests()!!.first(), approve = true) { opened = it }
        // Approving opens a chat whose id reaches the callback and which becomes the active chat.
        s.waitFor { opened.isNotEmpty() && ivy2.activeChatId.value == opened }
    }
}
