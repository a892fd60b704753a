/*
 * Checks each kind of notification that MobiNotificationHelper posts: its id, its title and text,
 * and that nothing is posted without the POST_NOTIFICATIONS permission. The welcome notice has a
 * fixed id. Each other kind uses the hash code of a prefixed key, and shown looks notifications up
 * by these ids.
 */
package com.example.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobiNotificationHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Renders a posted notification as "title | text", or returns null when no notification has
     * that id.
     */
    private fun shown(id: Int) = notifications.getNotification(id)?.let {
        "${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}"
    }

    @Test
    fun eachKindPostsOnTheMessagesChannelOnlyWithPermission() {
        MobiNotificationHelper.showWelcomeNotification(app, "Ann")
        // Without the permission, the call posts nothing.
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The name is trimmed before it goes into the greeting.
        MobiNotificationHelper.showWelcomeNotification(app, " Ann ")
        MobiNotificationHelper.showMissedCallNotification(app, "Ben", isVideo = true, callId = "c1")
        MobiNotificationHelper.showIncomingMessageNotification(app, "g1", "Ben", "hi", 3, isGroup = true, groupTitle = "Team", recipientName = "Ann")
        MobiNotificationHelper.showCinemaApplicationNotification(app, "a1", "Cat", "Film Club")
        MobiNotificationHelper.showCinemaStatusNotification(app, "g2", "Film Club", approved = false, reason = "spam")
        MobiNotificationHelper.showNewCinemaMovieNotification(app, "g2", "Film Club", "m1", "Dune")
        assertEquals("Welcome to OZARA+ | Hi Ann, welcome to OZARA+! Your chats, voice & video calls, and Watch TV are ready.", shown(8801))
        assertEquals("OZARA+ • Missed video call | Missed video call from Ben. Tap to call back.", shown("missed_call_c1".hashCode()))
        // A group message is titled with the group name and the unread count, and its text greets
        // the recipient before the sender's line.
        assertEquals("Team (3 unread) | Hi Ann, Ben: hi", shown("g1".hashCode()))
        assertEquals("Movie Group Update • Film Club | Your movie group request was not approved. Reason: spam", shown("cin_stat_g2".hashCode()))
        assertEquals("OLI OTYA • Film Club | Free movie in Film Club: Dune - Tap to Watch", shown("cin_mov_m1".hashCode()))
        assertEquals("New Movie Group Request • Cat | Cat applied for Film Club Cinema. Tap to Approve or Reject.", shown("cin_app_a1".hashCode()))
        // Cancelling by application id removes the notification posted for that application.
        MobiNotificationHelper.cancelCinemaApplicationNotification(app, "a1")
        assertEquals(null, shown("cin_app_a1".hashCode()))
        // Every notification, whatever its kind, is posted on the one messages channel.
        assertTrue(notifications.allNotifications.all { it.channelId == MobiNotificationHelper.CHANNEL_ID })
    }
}
