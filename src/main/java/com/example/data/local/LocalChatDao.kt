/*
 * Declares the Room queries over local_chats, local_messages and ozara_config_cache that back the
 * local chat store: Flow observers that re-emit when their tables change, one-shot suspend reads,
 * REPLACE upserts and cleanup queries. Cleanup mostly works in two steps: a select picks message
 * ids by age, type, size or position within a chat, then deleteMessagesByIds or
 * clearMediaBlobsKeepTextMeta acts on that id list. Messages are read oldest first by createdAtMs
 * (observeAllMessages: the newest 2000), and chats newest first by updatedAtMs (at most 100).
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalChatDao {
    @Query("SELECT * FROM local_chats ORDER BY updatedAtMs DESC LIMIT 100")
    fun observeLocalChats(): Flow<List<LocalChatEntity>>

    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY createdAtMs ASC")
    fun observeMessagesForChat(chatId: String): Flow<List<LocalMessageEntity>>

    /**
     * REPLACE means a row with the same primary key is replaced whole, not merged field by field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChat(entity: LocalChatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChats(entities: List<LocalChatEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(entity: LocalMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(entities: List<LocalMessageEntity>)

    @Query("SELECT title FROM local_chats WHERE id = :chatId LIMIT 1")
    suspend fun getChatTitleById(chatId: String): String?

    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY createdAtMs ASC")
    suspend fun getMessagesForChatOnce(chatId: String): List<LocalMessageEntity>

    @Query("SELECT id FROM local_messages WHERE chatId = :chatId")
    suspend fun getMessageIdsForChat(chatId: String): List<String>

    @Query("SELECT * FROM local_messages WHERE id = :id LIMIT 1")
    suspend fun getMessageById(id: String): LocalMessageEntity?

    @Query("SELECT * FROM local_chats ORDER BY updatedAtMs DESC LIMIT 100")
    suspend fun getAllLocalChatsOnce(): List<LocalChatEntity>

    @Query("SELECT * FROM local_messages ORDER BY createdAtMs ASC")
    suspend fun getAllMessagesOnce(): List<LocalMessageEntity>

    @Query("DELETE FROM local_messages WHERE chatId = :chatId")
    suspend fun deleteMessagesForChat(chatId: String): Int

    /**
     * Touches only local_chats; the chat's messages are removed by deleteMessagesForChat.
     */
    @Query("DELETE FROM local_chats WHERE id = :chatId")
    suspend fun deleteChat(chatId: String)

    @Query("DELETE FROM local_messages")
    suspend fun clearAllMessages(): Int

    @Query("DELETE FROM local_chats")
    suspend fun clearAllChats(): Int

    @Query("DELETE FROM local_messages WHERE id IN (:ids)")
    suspend fun deleteMessagesByIds(ids: List<String>): Int

    /**
     * Blanks the ciphertext and flips the mediaCleared flag to 1; the rows stay. Returns the rows
     * updated.
     */
    @Query("UPDATE local_messages SET ciphertextB64 = '', mediaCleared = 1 WHERE id IN (:ids)")
    suspend fun clearMediaBlobsKeepTextMeta(ids: List<String>): Int

    /**
     * The comparison is strict, so a message created exactly at cutoffMs is kept;
     * getMessageIdsOlderThan selects the same set.
     */
    @Query("DELETE FROM local_messages WHERE createdAtMs < :cutoffMs")
    suspend fun deleteMessagesOlderThan(cutoffMs: Long): Int

    @Query("SELECT id FROM local_messages WHERE createdAtMs < :cutoffMs")
    suspend fun getMessageIdsOlderThan(cutoffMs: Long): List<String>

    @Query(
        """
        SELECT id FROM local_messages
        WHERE messageType = 'VIDEO' AND createdAtMs < :cutoffMs
        """,
    )
    /**
     * Matches only the messageType 'VIDEO', with the same strict cutoff as the other age queries.
     */
    suspend fun getOldVideoMessageIds(cutoffMs: Long): List<String>

    /**
     * Videos and images of at least minSizeBytes, in one chat or, with a null chatId, in all chats.
     * A null fileSizeBytes never passes.
     */
    @Query("SELECT id FROM local_messages WHERE messageType IN ('VIDEO', 'IMAGE') AND (:chatId IS NULL OR chatId = :chatId) AND fileSizeBytes >= :minSizeBytes")
    suspend fun getLargeMediaMessageIds(chatId: String?, minSizeBytes: Long): List<String>

    // Ids of messages that are not among the newest keepPerChat messages of their chat.
    @Query(
        """
        SELECT id FROM local_messages AS m
        WHERE (
            SELECT COUNT(*) FROM local_messages AS newer
            WHERE newer.chatId = m.chatId AND newer.createdAtMs > m.createdAtMs
        ) >= :keepPerChat
        """,
    )
    /**
     * Example with keepPerChat = 2 and one chat at times 1, 2, 3: the message at 1 has two newer
     * ones and is returned, while 2 and 3 are kept. Equal createdAtMs values do not count as
     * newer, so ties can keep more than keepPerChat rows, and 0 returns every message.
     */
    suspend fun getMessageIdsBeyondLatestPerChat(keepPerChat: Int): List<String>

    @Query("SELECT COUNT(*) FROM local_messages")
    suspend fun getMessageCount(): Int

    /**
     * A row is pending while its deliveryState is 'PENDING'; the oldest come first.
     */
    @Query("SELECT * FROM local_messages WHERE deliveryState = 'PENDING' ORDER BY createdAtMs ASC")
    suspend fun getPendingOutboxMessages(): List<LocalMessageEntity>

    /**
     * Uses the same predicate as getPendingOutboxMessages, so the count matches that list's size.
     */
    @Query("SELECT COUNT(*) FROM local_messages WHERE deliveryState = 'PENDING'")
    fun observePendingOutboxCount(): Flow<Int>

    @Query("DELETE FROM local_messages WHERE id = :messageId")
    suspend fun deleteMessageById(messageId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOzaraConfigCache(entity: OzaraConfigCacheEntity)

    /**
     * key is backquoted because it is an SQL keyword.
     */
    @Query("SELECT * FROM ozara_config_cache WHERE `key` = :key LIMIT 1")
    suspend fun getOzaraConfigCache(key: String): OzaraConfigCacheEntity?

    @Query("SELECT * FROM local_messages ORDER BY createdAtMs DESC LIMIT 2000")
    fun observeAllMessages(): Flow<List<LocalMessageEntity>>
}
