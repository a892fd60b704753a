/*
 * Checks the Room cache behind MobiChatDatabase. It covers the ordering and round trips of the
 * chat and message DAO, post filtering, the banner cache, outbox and media queries, cleanup of old
 * videos and the upgrade of a version-one database file. Before each test, freshDatabase closes
 * the process-wide instance and clears it by reflection, so each test gets its own instance. A
 * helper builds messages with every required field filled, so each test sets only the fields its
 * queries look at.
 */
package com.example.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.OliOtyaApplication
import com.example.data.EncryptedMessage
import com.example.data.OzaraBannerItem
import com.example.data.OzaraConfigCacheStore
import com.example.data.OzaraTopBannerConfig
import com.example.data.Timestamp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalCacheTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private val dayMs = 24L * 60 * 60 * 1000

    @Before
    fun freshDatabase() {
        // The app's start (OliOtyaApplication) opens the database on its own scope: it is done and closed first.
        runBlocking { (ctx as OliOtyaApplication).appScope.coroutineContext.job.children.forEach { it.join() } }
        // The instance held in the static INSTANCE field is closed and set to null, so no
        // connection from an earlier test or from the app's start is reused.
        val instance = MobiChatDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as MobiChatDatabase?)?.close()
        instance.set(null, null)
    }

    /**
     * Builds a message with fixed crypto fields and the given type, size, delivery state and time;
     * createdAt and updatedAt share that time.
     */
    private fun message(id: String, chatId: String, type: String = "TEXT", size: Long? = null, state: String = "SENT", atMs: Long = 1_700_000_000_000L) =
        EncryptedMessage(id = id, chatId = chatId, senderId = "alice", senderName = "Alice", memberUids = listOf("alice", "bob"),
            messageType = type, ciphertextB64 = "c-$id", ivB64 = "iv", senderPublicKeyB64 = "pk", encryptionScheme = "S",
            fileSizeBytes = size, deliveryState = state, createdAt = Timestamp.fromMillis(atMs), updatedAt = Timestamp.fromMillis(atMs))

    @Test
    fun messagesChatsAndPostsAreCachedAndQueried() = runBlocking {
        val db = MobiChatDatabase.getInstance(ctx)
        val dao = db.localChatDao()
        // c2 has the later updatedAtMs (3000 against 2000), so it is listed first: chats are
        // newest first.
        dao.upsertChats(listOf(LocalChatEntity("c1", "DIRECT", "Bob", "hi", "bob", 2_000, "[\"bob\"]"), LocalChatEntity("c2", "GROUP", "Team", "", updatedAtMs = 3_000)))
        assertEquals(listOf("c2", "c1"), dao.observeLocalChats().first().map { it.id })
        assertEquals("Bob", dao.getChatTitleById("c1"))

        // Every optional field is set, so the equality check below proves that each one, lists and
        // maps included, survives conversion to and from LocalMessageEntity.
        val full = message("m1", "c1", type = "VOICE", size = 12).copy(
            fileName = "a.ogg", fileMimeType = "audio/ogg", audioDurationSec = 4, audioUrl = "u", waveform = listOf(1, 5, 2),
            replyToId = "m0", replyToSender = "Bob", replyToText = "yo", viewOnce = true, viewOnceOpenedBy = listOf("bob"),
            screenshotAlertBy = "bob", forwarded = true, forwardCount = 2, readByUids = listOf("bob"), receivedByUids = listOf("bob"),
            chunkCount = 3, thumbnailB64 = "t", stickerId = "s", gifId = "g", reactions = mapOf("👍" to listOf("bob")),
            pollVotes = mapOf("0" to listOf("alice")), edited = true, editedAt = Timestamp.fromMillis(1_700_000_000_500L), disappearAtMs = 9)
        dao.upsertMessages(listOf(message("m2", "c1", atMs = 1_700_000_001_000L), full).map(LocalMessageEntity::fromEncryptedMessage))
        val stored = dao.observeMessagesForChat("c1").first()
        // Messages in a chat are oldest first: m1, at the default time, comes before m2, which is
        // 1000 ms later, though m2 was upserted first.
        assertEquals(listOf("m1", "m2"), stored.map { it.id })
        assertEquals(full, stored[0].toEncryptedMessage())
        assertEquals(2, dao.getMessageCount())

        val posts = db.localPostDao()
        posts.upsertPosts(listOf(LocalPostEntity("p1", "bob", "Bob", "bob", createdAtMs = 5), LocalPostEntity("p2", "bob", "Bob", "bob", active = false, createdAtMs = 6)))
        // p2 is inactive, so only p1 is observed.
        assertEquals(listOf("p1"), posts.observeAllPosts().first().map { it.id })

        OzaraConfigCacheStore.saveBannerCache(ctx, OzaraTopBannerConfig(enabled = true, banners = listOf(OzaraBannerItem(id = "b1", title = "Sale"))))
        assertEquals(listOf("b1"), OzaraConfigCacheStore.loadBannerCache(ctx)!!.banners.map { it.id })
    }

    @Test
    fun outboxCleanupAndMediaQueries() = runBlocking {
        val dao = MobiChatDatabase.getInstance(ctx).localChatDao()
        val now = System.currentTimeMillis()
        // Thirty days back is older than both the 7-day video cutoff and the one-day delete cutoff
        // below.
        val old = now - 30 * dayMs
        dao.upsertMessages(listOf(
            message("v-old", "c1", "VIDEO", 900_000, atMs = old), message("i-big", "c2", "IMAGE", 500_000, atMs = now),
            message("i-small", "c2", "IMAGE", 10, atMs = now), message("t1", "c1", state = "PENDING", atMs = now),
            message("t2", "c2", state = "PENDING", atMs = old)
        ).map(LocalMessageEntity::fromEncryptedMessage))
        // Only PENDING rows are in the outbox, oldest first, so t2 from thirty days back comes
        // before t1.
        assertEquals(listOf("t2", "t1"), dao.getPendingOutboxMessages().map { it.id })
        assertEquals(2, dao.observePendingOutboxCount().first())
        // Sizes above 100 000 bytes count as large: 900 000 and 500 000 qualify, 10 does not, and
        // text messages have no size.
        assertEquals(setOf("v-old", "i-big"), dao.getLargeMediaMessageIds(null, 100_000).toSet())
        // Given a chat id, only that chat's messages are searched.
        assertEquals(listOf("i-big"), dao.getLargeMediaMessageIds("c2", 100_000))

        // Only v-old is a video older than 7 days, so one message is cleared.
        assertEquals(1, DeviceStorageMonitor.autoDeleteOldVideosKeepingText(ctx, dao, 7))
        val cleared = dao.getMessageById("v-old")!!
        // The row is kept: its ciphertext is emptied and it is marked cleared, while the sender
        // data stays.
        assertTrue(cleared.mediaCleared && cleared.ciphertextB64.isEmpty() && cleared.senderName == "Alice")
        // After cleanup the monitor's status counts all five rows, since none was removed.
        assertEquals(5, DeviceStorageMonitor.status.value.localMessageCount)

        // With a one-day cutoff, the two rows from thirty days back, v-old and t2, are deleted.
        assertEquals(2, dao.deleteMessagesOlderThan(now - dayMs))
        // The unknown id is skipped, so only the two existing rows are counted.
        assertEquals(2, dao.deleteMessagesByIds(listOf("i-big", "i-small", "gone")))
        assertEquals(listOf("t1"), dao.getAllMessagesOnce().map { it.id })
    }

    @Test
    fun versionOneDatabaseMigratesToFive() = runBlocking {
        // Any earlier file is deleted so that the database is built from the version-one schema
        // written below.
        val file = ctx.getDatabasePath("mobichat_local.db").apply { parentFile?.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE local_chats (id TEXT NOT NULL, chatType TEXT NOT NULL, title TEXT NOT NULL, lastMessagePreview TEXT NOT NULL, lastSenderId TEXT, updatedAtMs INTEGER NOT NULL, PRIMARY KEY(id))")
            v1.execSQL("CREATE TABLE local_messages (id TEXT NOT NULL, chatId TEXT NOT NULL, senderId TEXT NOT NULL, senderName TEXT NOT NULL, memberUidsJson TEXT NOT NULL, messageType TEXT NOT NULL, ciphertextB64 TEXT NOT NULL, ivB64 TEXT NOT NULL, senderPublicKeyB64 TEXT NOT NULL, encryptionScheme TEXT NOT NULL, fileName TEXT, fileMimeType TEXT, fileSizeBytes INTEGER, audioDurationSec INTEGER, audioUrl TEXT, waveformJson TEXT NOT NULL, replyToId TEXT, replyToSender TEXT, replyToText TEXT, viewOnce INTEGER NOT NULL, viewOnceOpenedByJson TEXT NOT NULL, mediaCleared INTEGER NOT NULL, screenshotAlertBy TEXT, forwarded INTEGER NOT NULL, forwardCount INTEGER NOT NULL, deliveryState TEXT NOT NULL, readByUidsJson TEXT NOT NULL, receivedByUidsJson TEXT NOT NULL, chunkCount INTEGER NOT NULL, thumbnailB64 TEXT, stickerId TEXT, gifId TEXT, createdAtMs INTEGER NOT NULL, updatedAtMs INTEGER NOT NULL, PRIMARY KEY(id))")
            v1.execSQL("CREATE INDEX index_local_messages_chatId_createdAtMs ON local_messages (chatId, createdAtMs)")
            v1.execSQL("CREATE INDEX index_local_messages_createdAtMs ON local_messages (createdAtMs)")
            v1.execSQL("INSERT INTO local_chats VALUES ('c1', 'DIRECT', 'Old chat', 'hey', NULL, 7)")
            // Setting the file to version 1 makes the next open run the upgrade.
            v1.version = 1
        }
        val dao = MobiChatDatabase.getInstance(ctx).localChatDao()
        // The old row survives the upgrade and gets "[]" for the member-id column that the
        // version-one table lacked.
        assertEquals(LocalChatEntity("c1", "DIRECT", "Old chat", "hey", null, 7, "[]"), dao.getAllLocalChatsOnce().single())
        // The config cache table exists after the upgrade, so a write and a read succeed.
        dao.upsertOzaraConfigCache(OzaraConfigCacheEntity("k", "{}", 1))
        assertEquals("{}", dao.getOzaraConfigCache("k")?.payloadJson)
    }
}
