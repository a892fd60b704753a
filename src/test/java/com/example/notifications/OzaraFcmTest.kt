/*
 * Exercises the FCM path without a server. A push is fed to OzaraFirebaseMessagingService as a
 * RECEIVE intent, a new token is passed to onNewToken, and the diagnostics actions of
 * OzaraFcmManager are called directly. Results are read from the posted notifications, from the
 * manager's state and from the fcmDevices document in Firestore. Notifications are allowed before
 * each test, and the account property and the Firebase user are cleared after it.
 */
package com.example.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.os.bundleOf
import com.example.Users
import com.example.data.MobiChatRepository
import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM through the served firebase-messaging, with no FCM server here. */
@RunWith(RobolectricTestRunner::class)
class OzaraFcmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun signOut() {
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    @Test
    fun aPushedMessageShows() {
        val service = Robolectric.buildService(OzaraFirebaseMessagingService::class.java).create().get()
        // Delivers the push through the messaging library's handleIntent, as the system would,
        // with the message id, sender and notification fields in the extras.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(
            bundleOf("google.message_id" to "p1", "from" to "/topics/ozara_all", "title" to "Maintenance", "body" to "Back at six")))

        // The notification id is the hash code of the message id.
        val shown = notifications.getNotification("p1".hashCode())
        assertEquals("Maintenance", shown.extras.getString(Notification.EXTRA_TITLE))
        // The body is prefixed with a greeting; no one is signed in here, so the greeting names
        // User.
        assertEquals("Hi User, Back at six", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("/topics/ozara_all", OzaraFcmManager.state.value.receivedMessages.first().from)
    }

    @Test
    fun aNewTokenIsSyncedToTheUsersDevice() {
        val repo = MobiChatRepository(app)
        Users.signInAs("f1-ann", "Ann")
        // The token reaches the signed-in user's device document asynchronously, so the looper
        // runs until the sync status names that document.
        Robolectric.buildService(OzaraFirebaseMessagingService::class.java).create().get().onNewToken("token-f1")
        runMainLooperUntil { OzaraFcmManager.state.value.firestoreSyncStatus == "Synced (fcmDevices/f1-ann)" }
        val device = onMain { repo.db.collection("fcmDevices").document("f1-ann").get().await() }
        assertEquals("token-f1", device.getString("fcmToken"))
        // The device is stored with the two default topics.
        assertEquals(listOf("ozara_all", "ozara_updates"), device.get("topics"))
    }

    @Test
    fun theDiagnosticsActionsLogTheirResults() {
        val repo = MobiChatRepository(app)
        // Without a server the forced token refresh fails, and a topic name containing a space is
        // refused.
        assertTrue(onMain { OzaraFcmManager.refreshTokenAndSync(app, repo, forceRegenerate = true) }.isFailure)
        assertTrue(onMain { OzaraFcmManager.subscribeTopic(app, "bad topic", repo) }.isFailure)
        OzaraFcmManager.setAutoInitEnabled(app, false)
        OzaraFcmManager.triggerLocalFcmPreviewNotification(app, "Ping", " ")

        // Drops the bracketed prefix before each entry so the text can be compared.
        val log = OzaraFcmManager.state.value.eventLog.map { it.substringAfter("] ") }
        // The log is newest first: the last two actions come first, then the rejected topic, then
        // the refresh error.
        assertEquals(listOf("Sent local FCM notification test", "FCM auto-init set to false"), log.take(2))
        assertEquals("Rejected invalid topic: \"bad topic\"", log[2])
        assertTrue(log[3], log[3].startsWith("Error during FCM token refresh"))
        // The rejected topic is not added, so only the two defaults remain.
        assertEquals(listOf("ozara_all", "ozara_updates"), OzaraFcmManager.state.value.subscribedTopics)
        // The preview is shown even though its body is blank.
        assertTrue(notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Ping" })

        OzaraFcmManager.clearMessageHistory(app)
        // Clearing the history empties the event log.
        assertEquals(emptyList<String>(), OzaraFcmManager.state.value.eventLog)
    }
}
