/*
 * Renders message bubbles and the shared chat components in a plain activity opened by showUi and
 * checks them through a Compose rule created empty, because showUi supplies the content. The
 * bubble helper builds each model as a received group message from one sender, varying only the
 * message type, the text and the message fields. One test checks link detection directly and
 * through a tap that must start a view intent. The other shows many components at once and asserts
 * that each expected text exists somewhere in the unmerged tree.
 */
package com.example.ui.components

import android.app.Application
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.data.PollCodec
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageBubbleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs after every test, so each test starts with no activity shown.
     */
    @After
    fun close() = closeUi()

    /**
     * msg.copy overrides the message type even when a caller passes its own message, so the type
     * argument always wins; the decrypted text is paired with the unmodified msg.
     */
    private fun bubble(type: String, text: String, msg: EncryptedMessage = EncryptedMessage(id = "m-$type", messageType = type)) =
        toChatBubbleModel(msg.copy(messageType = type), DecryptedChatMessage(msg, text), "c1", "Friends", isGroup = true, isMine = false,
            isPending = false, startsGroup = true, senderLabel = "Ann", senderHandle = "@ann", senderAvatarData = null,
            senderAvatarUrl = null, timeLabel = "09:41", isStarred = false, customStickerB64 = null)

    @Test
    fun linksInMessageTextAreDetectedAndOpen() {
        // Expected here: the e-mail address yields no span, the trailing full stop is left out,
        // and the www host gains an https scheme.
        val spans = LinkDetection.findUrlSpans("mail me@site.com or visit www.ozara.app.")
        assertEquals(listOf("https://www.ozara.app"), spans.map { it.normalizedUrl })
        // A sentence ending with no space before a word is no link.
        assertEquals(emptyList<String>(), LinkDetection.findUrlSpans("All done.Income is in.").map { it.normalizedUrl })

        // The tap goes to the clickable node inside the bubble's text, and is sent as a semantics
        // action, so the link span's own handler must start the activity.
        showUi { MessageBubble(bubble("TEXT", "Menu at https://ozara.example/menu"), "me", 300.dp, null) }
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Menu at https://ozara.example/menu")), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.OnClick)
        // The started intent is read from the application, where the link's view intent is
        // expected to land.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://ozara.example/menu", opened.dataString)
    }

    @Test
    fun eachComponentRenders() {
        // pollVotes and reactions feed the poll bubble and the reaction row; the reaction emoji is
        // among the texts checked below.
        val votes = EncryptedMessage(id = "p", pollVotes = mapOf("1" to listOf("me", "x")), reactions = mapOf("🔥" to listOf("x")))
        showUi {
            Column {
                UserAvatar(displayName = "Ann", isOnline = true, size = 40.dp, ringColor = com.example.ui.theme.whatsAppGreen)
                UserAvatar("Team", null, size = 40.dp, isGroup = true, groupColorHex = "#EAB308")
                BlackStarBadge(16.dp)
                OzaraBrandMark(24.dp, androidx.compose.ui.graphics.Color.White)
                DatePill("Today")
                SystemPill("Ann joined")
                MobiTextField("", {}, placeholder = "Search messages")
                ChatWallpaperBackground(com.example.data.ChatWallpaperOption.DARK_DOODLE, true, null)
                // A deleted message wrapped for swipe-to-reply still renders its deleted notice.
                SwipeToReplyWrapper({}) { MessageBubble(bubble("DELETED", ""), "me", 300.dp, null) }
                MessageBubble(bubble("POLL", PollCodec.encode("Lunch?", listOf("Rolex", "Matooke")), votes), "me", 300.dp, null)
                MessageBubble(bubble("GIF", "", EncryptedMessage(gifId = "gif_goal")), "me", 300.dp, null)
                MessageBubble(bubble("STICKER", "", EncryptedMessage(stickerId = "ug_rolex")), "me", 300.dp, null)
                // 65 seconds of audio is 60 + 5, so the bubble is expected to read 1:05.
                MessageBubble(bubble("AUDIO", "", EncryptedMessage(audioDurationSec = 65)), "me", 300.dp, null)
                // 1536 bytes is 1536 / 1024 = 1.5 KB, the size text checked below.
                MessageBubble(bubble("FILE", "", EncryptedMessage(fileName = "menu.pdf", fileSizeBytes = 1536)), "me", 300.dp, null)
                MessageBubble(bubble("IMAGE", ""), "me", 300.dp, null)
                MessageBubble(bubble("VIEW_ONCE_PHOTO", ""), "me", 300.dp, null)
                ProfileQuickViewerDialog(com.example.data.UserPublic(displayName = "Ann", username = "ann"), {}, onMessage = {})
                BackgroundNotificationsPrompt({}, {})
                com.example.ui.strings.Text("action_reset_pwd")
            }
        }
        // onFirst is used because a text may appear in more than one node and needs only to exist;
        // the unmerged tree finds texts that a parent node merges.
        listOf("Today", "Ann joined", "Search messages", "This message was deleted", "Lunch?", "Matooke", "GOAL CELEBRATION",
            "Rolex Ready!", "1:05", "menu.pdf", "1.5 KB", "Tap to load photo", "View once photo", "🔥", "@ann", "Message",
            "Background Notifications", "Allow", "Reset password").forEach { compose.onAllNodesWithText(it, useUnmergedTree = true).onFirst().assertExists() }
    }
}
