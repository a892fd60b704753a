/*
 * Drives the background keep-alive service under Robolectric against one shared Firestore.
 * Messages are sent through helpers, then the recipient is signed in and the service is created
 * and started as Android would start it. The main looper runs until a seen marker, a notification
 * or scheduled work appears. Broadcasts, the task-removed restart alarm and the periodic worker
 * are observed through JobScheduler, AlarmManager and WorkManager, and teardown resets the
 * process-wide flags and sign-in.
 */
package com.example.service

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.work.WorkManager
import com.example.Users
import com.example.data.AppPreferences
import com.example.data.MobiChatRepository
import com.example.data.UserPublic
import com.example.data.sendEncryptedMessage
import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The keep-alive service, its notifier, the boot receiver and the sync worker, with users on one Firestore. */
@RunWith(RobolectricTestRunner::class)
class MobiKeepAliveServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The tests take a chat_ts_<chatId> key here as proof that the service has processed that
     * chat.
     */
    private val seen = app.getSharedPreferences("mobichat_notif_seen", Context.MODE_PRIVATE)

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The foreground flags and the active chat id are set statically on the service class, so they
     * outlive a test unless they are reset here.
     */
    @After
    fun signOut() {
        MobiKeepAliveService.onUiForegroundChanged(app, false)
        MobiKeepAliveService.setActiveForegroundChatId(null)
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
    }

    /** [user]'s phone in the background: the service started as Android starts it, until [done]. */
    private fun listen(user: UserPublic, done: () -> Boolean) {
        Users.signInAs(user.userId, user.displayName)
        // create() then startCommand(0, 1) is the started-service lifecycle, with no flags and
        // start id 1.
        val service = Robolectric.buildService(MobiKeepAliveService::class.java).create().startCommand(0, 1)
        runMainLooperUntil(done)
        service.destroy()
    }

    /**
     * Finds a notification only if it was posted under the chat id's hashCode.
     */
    private fun posted(chatId: String): Notification? = notifications.getNotification(chatId.hashCode())

    @Test
    fun aMessageFromAnotherUserInTheBackgroundPostsANotification() {
        val ann = Users.onboard(repo, "k1-ann", "Ann")
        val ben = Users.onboard(repo, "k1-ben", "Ben")
        val chat = Users.send(repo, ann, ben, "hello")
        // A message that is already there on the first run is only marked seen and must not be
        // posted.
        listen(ben) { seen.contains("chat_ts_${chat.id}") }
        assertEquals(null, posted(chat.id))

        // Only a message arriving after that mark is posted, with the sender's name as title and
        // one reply action.
        Users.send(repo, ann, ben, "are you there?")
        listen(ben) { posted(chat.id) != null }
        val shown = posted(chat.id)!!
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi Ben, 🔒 Encrypted message", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Reply", shown.actions.single().title)
    }

    @Test
    fun mutedChatsAndTheOpenChatPostNothing() {
        val ben = Users.onboard(repo, "k2-ben", "Ben")
        val senders = listOf("k2-ann", "k2-cat", "k2-dan").map { Users.onboard(repo, it, it) }
        val chats = senders.map { Users.send(repo, it, ben, "first") }
        listen(ben) { chats.all { seen.contains("chat_ts_${it.id}") } }
        senders.forEach { Users.send(repo, it, ben, "second") }

        // The ids follow the senders' order: the first chat is open on screen, the second is muted
        // and the third is neither.
        val (open, muted, other) = chats.map { it.id }
        Users.signInAs(ben.userId, ben.displayName)
        onMain { AppPreferences(app).toggleMuteChat(muted) }
        MobiKeepAliveService.onUiForegroundChanged(app, true)
        MobiKeepAliveService.setActiveForegroundChatId(open)
        // By the time the third chat is posted, the open and muted chats must still have no
        // notification.
        listen(ben) { posted(other) != null }
        assertEquals(null, posted(open))
        assertEquals(null, posted(muted))
    }

    @Test
    fun ownMessagesStaleAndTypingOnlyUpdatesDoNotNotify() {
        fun notify(sender: String?, at: Long, preview: String = "Ann: hi", typing: Map<String, Long> = emptyMap()) =
            NotificationDecisionHelper.shouldNotifyChatUpdate("me", sender, at, 100, preview, "Ann: hi", "ann", typing, emptyMap())
        // With threshold 100 and an unchanged previous preview, a peer's update at 101 with a new
        // preview notifies. Own messages, a null sender, time 100 and a typing-only change do not.
        assertTrue(notify("ann", 101, preview = "Ann: new"))
        assertFalse(notify("me", 101, preview = "Me: new"))
        assertFalse(notify(null, 101))
        assertFalse(notify("ann", 100, preview = "Ann: new"))
        assertFalse(notify("ann", 101, typing = mapOf("ann" to 5L)))
    }

    @Test
    fun bootPackageReplacedAndTheRestartAlarmRestartTheSync() {
        Users.startWorkManager()
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        val work = WorkManager.getInstance(app)
        fun syncScheduled() = work.getWorkInfosForUniqueWork("mobichat_periodic_sync_15m").get().any { !it.state.isFinished }
        // Each delivery starts with no jobs or work and waits until job 7071 is pending, which is
        // the sign that the broadcast was handled.
        fun deliver(action: String) {
            jobs.cancelAll()
            work.cancelAllWork().result.get()
            app.sendBroadcast(Intent(action))
            runMainLooperUntil { jobs.getPendingJob(7071) != null }
        }

        Users.signInAs("k3-ben", "Ben")
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            deliver(action)
            assertTrue(action, syncScheduled())
        }
        // The task swiped away: the restart alarm reaches MobiRestartReceiver, which restarts the sync.
        work.cancelAllWork().result.get()
        val service = Robolectric.buildService(MobiKeepAliveService::class.java).create()
        service.get().onTaskRemoved(null)
        service.destroy()
        // Sending the alarm's PendingIntent by hand plays the alarm going off.
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        runMainLooperUntil { syncScheduled() }

        Firebase.auth.signOut()
        // Signed out, job 7071 still appears, yet the unique sync work stays unscheduled.
        deliver(Intent.ACTION_BOOT_COMPLETED)
        assertFalse(syncScheduled())
    }

    @Test
    fun thePeriodicWorkerFlushesTheOutbox() {
        Users.startWorkManager()
        val ann = Users.onboard(repo, "k4-ann", "Ann")
        val ben = Users.onboard(repo, "k4-ben", "Ben")
        val chat = Users.send(repo, ann, ben, "hello")
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // The original network info is kept for restoring. While offline, the send stays in the
        // local outbox under its client message id.
        network.setActiveNetworkInfo(null)
        onMain { repo.sendEncryptedMessage(chat, ann, ben, listOf(ben), "TEXT", "sent later", clientMessageId = "k4-msg") }
        assertEquals(listOf("k4-msg"), runBlocking { repo.localChatDao.getPendingOutboxMessages() }.map { it.id })

        network.setActiveNetworkInfo(online)
        MobiBackgroundSyncWorker.schedule(app)
        // The worker must empty the outbox and create the Firestore message under that same id.
        runMainLooperUntil { runBlocking { repo.localChatDao.getPendingOutboxMessages() }.isEmpty() }
        assertTrue(onMain { repo.db.collection("chats").document(chat.id).collection("messages").document("k4-msg").get().await() }.exists())
    }
}
