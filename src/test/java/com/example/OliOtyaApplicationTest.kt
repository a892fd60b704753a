/*
 * Checks the Application's start-up. After the coroutines it launched on appScope finish, Firebase
 * must carry the expected project id and the storage monitor must report a nonzero total. A second
 * onCreate then runs with a signed-in user, the 30-day video clean-up on and a 40-day-old video
 * stored in Room; the video's media must be marked cleared and one periodic sync entry must exist.
 * The After step clears the sign-in property, signs out and drops the WorkManager delegate.
 */
package com.example

import androidx.work.WorkManager
import com.example.data.EncryptedMessage
import com.example.data.FeaturePreferencesStore
import com.example.data.Timestamp
import com.example.data.local.LocalMessageEntity
import com.example.data.local.MobiChatDatabase
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.auth
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OliOtyaApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as OliOtyaApplication

    /**
     * Joins the children of appScope's job at the moment of the call, so assertions see what
     * onCreate's launched work did; it blocks the test thread.
     */
    private fun startWorkDone() = runBlocking { app.appScope.coroutineContext.job.children.forEach { it.join() } }

    @After
    fun signOut() {
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theAppStartsWithItsApplication() {
        startWorkDone()
        assertEquals("mobichat-placeholder", FirebaseApp.getInstance().options.projectId)
        assertTrue(com.example.data.local.DeviceStorageMonitor.status.value.totalBytes > 0)

        // The next start, signed in, with the 30-day video clean-up on and a 40-day-old video on the phone.
        Users.startWorkManager()
        Users.signInAs("a1-ann", "Ann")
        FeaturePreferencesStore.getInstance(app).setAutoDeleteVideos30d(true)
        val dao = MobiChatDatabase.getInstance(app).localChatDao()
        // 40 × 24 × 60 × 60 × 1000 = 3,456,000,000 ms, above Int's maximum of about 2.1 billion,
        // so the first factor is a Long to keep the product from overflowing.
        val old = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000
        runBlocking {
            dao.upsertMessage(LocalMessageEntity.fromEncryptedMessage(EncryptedMessage(id = "a1-video", chatId = "c", senderId = "a1-ann",
                messageType = "VIDEO", ciphertextB64 = "bytes", createdAt = Timestamp.fromMillis(old), updatedAt = Timestamp.fromMillis(old))))
        }
        app.onCreate()
        startWorkDone()
        assertTrue(runBlocking { dao.getMessageById("a1-video") }!!.mediaCleared)
        // Exactly one work entry under the unique periodic sync name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("mobichat_periodic_sync_15m").get().size)
    }
}
