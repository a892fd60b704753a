/*
 * Writes one LocalMessageEntity as a row of local_messages through a positional INSERT OR REPLACE,
 * so a message whose id already exists is replaced whole. bind fills the 39 placeholders in
 * exactly the order of the column list in createQuery. Non-null strings and longs are bound
 * directly, nullable ones as SQL NULL when absent, and Booleans become integers.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalChatDao_Impl1 : EntityInsertAdapter<LocalMessageEntity>() {
    /**
     * Each column's place in this list is its bind index, so a column added or moved here needs
     * the same change in bind.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `local_messages` (`id`,`chatId`,`senderId`,`senderName`,`memberUidsJson`,`messageType`,`ciphertextB64`,`ivB64`,`senderPublicKeyB64`,`encryptionScheme`,`fileName`,`fileMimeType`,`fileSizeBytes`,`audioDurationSec`,`audioUrl`,`waveformJson`,`replyToId`,`replyToSender`,`replyToText`,`viewOnce`,`viewOnceOpenedByJson`,`mediaCleared`,`screenshotAlertBy`,`forwarded`,`forwardCount`,`deliveryState`,`readByUidsJson`,`receivedByUidsJson`,`chunkCount`,`thumbnailB64`,`stickerId`,`gifId`,`reactionsJson`,`pollVotesJson`,`edited`,`editedAtMs`,`disappearAtMs`,`createdAtMs`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(
        statement: SQLiteStatement,
        entity: LocalMessageEntity,
    ) {
        // Fields 1 to 10 are non-null in the entity, so they are bound with no null check.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.chatId)
        statement.bindText(3, entity.senderId)
        statement.bindText(4, entity.senderName)
        statement.bindText(5, entity.memberUidsJson)
        statement.bindText(6, entity.messageType)
        statement.bindText(7, entity.ciphertextB64)
        statement.bindText(8, entity.ivB64)
        statement.bindText(9, entity.senderPublicKeyB64)
        statement.bindText(10, entity.encryptionScheme)
        // Every nullable field follows this pattern: absent becomes SQL NULL, not an empty string
        // or zero.
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpFileName)
        }
        val _tmpFileMimeType: String? = entity.fileMimeType
        if (_tmpFileMimeType == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpFileMimeType)
        }
        val _tmpFileSizeBytes: Long? = entity.fileSizeBytes
        if (_tmpFileSizeBytes == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpFileSizeBytes)
        }
        val _tmpAudioDurationSec: Long? = entity.audioDurationSec
        if (_tmpAudioDurationSec == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, _tmpAudioDurationSec)
        }
        val _tmpAudioUrl: String? = entity.audioUrl
        if (_tmpAudioUrl == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpAudioUrl)
        }
        // waveformJson is bound unchecked like the other non-null JSON text columns.
        statement.bindText(16, entity.waveformJson)
        val _tmpReplyToId: String? = entity.replyToId
        if (_tmpReplyToId == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmpReplyToId)
        }
        val _tmpReplyToSender: String? = entity.replyToSender
        if (_tmpReplyToSender == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpReplyToSender)
        }
        val _tmpReplyToText: String? = entity.replyToText
        if (_tmpReplyToText == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpReplyToText)
        }
        // Booleans are stored as 1 or 0; the DAO's update for mediaCleared sets 1 for the same
        // reason.
        val _tmp: Int = if (entity.viewOnce) 1 else 0
        statement.bindLong(20, _tmp.toLong())
        statement.bindText(21, entity.viewOnceOpenedByJson)
        val _tmp_1: Int = if (entity.mediaCleared) 1 else 0
        statement.bindLong(22, _tmp_1.toLong())
        val _tmpScreenshotAlertBy: String? = entity.screenshotAlertBy
        if (_tmpScreenshotAlertBy == null) {
            statement.bindNull(23)
        } else {
            statement.bindText(23, _tmpScreenshotAlertBy)
        }
        val _tmp_2: Int = if (entity.forwarded) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        // forwardCount and chunkCount are Int fields widened to Long, since bindLong is the only
        // integer binder used.
        statement.bindLong(25, entity.forwardCount.toLong())
        statement.bindText(26, entity.deliveryState)
        statement.bindText(27, entity.readByUidsJson)
        statement.bindText(28, entity.receivedByUidsJson)
        statement.bindLong(29, entity.chunkCount.toLong())
        val _tmpThumbnailB64: String? = entity.thumbnailB64
        if (_tmpThumbnailB64 == null) {
            statement.bindNull(30)
        } else {
            statement.bindText(30, _tmpThumbnailB64)
        }
        val _tmpStickerId: String? = entity.stickerId
        if (_tmpStickerId == null) {
            statement.bindNull(31)
        } else {
            statement.bindText(31, _tmpStickerId)
        }
        val _tmpGifId: String? = entity.gifId
        if (_tmpGifId == null) {
            statement.bindNull(32)
        } else {
            statement.bindText(32, _tmpGifId)
        }
        statement.bindText(33, entity.reactionsJson)
        statement.bindText(34, entity.pollVotesJson)
        val _tmp_3: Int = if (entity.edited) 1 else 0
        statement.bindLong(35, _tmp_3.toLong())
        // editedAtMs is the one nullable timestamp; disappearAtMs, createdAtMs and updatedAtMs are
        // always bound.
        val _tmpEditedAtMs: Long? = entity.editedAtMs
        if (_tmpEditedAtMs == null) {
            statement.bindNull(36)
        } else {
            statement.bindLong(36, _tmpEditedAtMs)
        }
        statement.bindLong(37, entity.disappearAtMs)
        // createdAtMs is the column that every message ordering and age cutoff in the DAO reads.
        statement.bindLong(38, entity.createdAtMs)
        statement.bindLong(39, entity.updatedAtMs)
    }
}
