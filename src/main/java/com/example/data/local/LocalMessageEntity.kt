/*
 * Converts a message between the in-memory EncryptedMessage and a flat local record in which every
 * list or map is held as a JSON string and every timestamp as epoch milliseconds.
 * fromEncryptedMessage encodes each collection through the companion's encode helpers and fills in
 * missing timestamps. toEncryptedMessage reverses this through the matching decode helpers. The
 * decoders never throw; blank or malformed JSON becomes an empty collection, so a damaged column
 * reads back as empty. Empty strings are dropped on decode, so a round trip is not always exact.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.data.EncryptedMessage
import com.example.data.Timestamp
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Locally cached copy of an [EncryptedMessage]. List and map fields are stored
 * as JSON strings; the ciphertext is kept exactly as received.
 */
@Entity(
    tableName = "local_messages",
    indices = [Index(value = ["chatId", "createdAtMs"]), Index(value = ["createdAtMs"])]
)
data class LocalMessageEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val senderId: String,
    val senderName: String,
    /** JSON-array of member UIDs */
    val memberUidsJson: String,
    val messageType: String,
    /** Raw encrypted ciphertext (Base64) */
    val ciphertextB64: String,
    /** Raw IV (Base64) */
    val ivB64: String,
    val senderPublicKeyB64: String,
    val encryptionScheme: String,
    val fileName: String? = null,
    val fileMimeType: String? = null,
    val fileSizeBytes: Long? = null,
    val audioDurationSec: Long? = null,
    val audioUrl: String? = null,
    /** JSON-array of ints */
    val waveformJson: String = "[]",
    val replyToId: String? = null,
    val replyToSender: String? = null,
    val replyToText: String? = null,
    val viewOnce: Boolean = false,
    val viewOnceOpenedByJson: String = "[]",
    val mediaCleared: Boolean = false,
    val screenshotAlertBy: String? = null,
    val forwarded: Boolean = false,
    val forwardCount: Long = 0,
    val deliveryState: String = "SENT",
    val readByUidsJson: String = "[]",
    val receivedByUidsJson: String = "[]",
    val chunkCount: Long = 0,
    val thumbnailB64: String? = null,
    val stickerId: String? = null,
    val gifId: String? = null,
    val reactionsJson: String = "{}",
    val pollVotesJson: String = "{}",
    val edited: Boolean = false,
    val editedAtMs: Long? = null,
    val disappearAtMs: Long = 0,
    val createdAtMs: Long = 0,
    val updatedAtMs: Long = 0
) {
    /**
     * Rebuilds the message by decoding each JSON column with the companion helpers. A null
     * editedAtMs stays null. createdAtMs and updatedAtMs are always wrapped, so a stored value of
     * 0 becomes a Timestamp at epoch zero.
     */
    fun toEncryptedMessage(): EncryptedMessage {
        return EncryptedMessage(
            id = id,
            chatId = chatId,
            senderId = senderId,
            senderName = senderName,
            memberUids = decodeStringList(memberUidsJson),
            messageType = messageType,
            ciphertextB64 = ciphertextB64,
            ivB64 = ivB64,
            senderPublicKeyB64 = senderPublicKeyB64,
            encryptionScheme = encryptionScheme,
            fileName = fileName,
            fileMimeType = fileMimeType,
            fileSizeBytes = fileSizeBytes,
            audioDurationSec = audioDurationSec,
            audioUrl = audioUrl,
            waveform = decodeIntList(waveformJson),
            replyToId = replyToId,
            replyToSender = replyToSender,
            replyToText = replyToText,
            viewOnce = viewOnce,
            viewOnceOpenedBy = decodeStringList(viewOnceOpenedByJson),
            mediaCleared = mediaCleared,
            screenshotAlertBy = screenshotAlertBy,
            forwarded = forwarded,
            forwardCount = forwardCount,
            deliveryState = deliveryState,
            readByUids = decodeStringList(readByUidsJson),
            receivedByUids = decodeStringList(receivedByUidsJson),
            chunkCount = chunkCount,
            thumbnailB64 = thumbnailB64,
            stickerId = stickerId,
            gifId = gifId,
            reactions = decodeStringListMap(reactionsJson),
            pollVotes = decodeStringListMap(pollVotesJson),
            edited = edited,
            editedAt = editedAtMs?.let { Timestamp(Date(it)) },
            disappearAtMs = disappearAtMs,
            createdAt = Timestamp(Date(createdAtMs)),
            updatedAt = Timestamp(Date(updatedAtMs))
        )
    }

    /**
     * Holds the JSON helpers that both conversion directions share. Each encoder's output is the
     * format its matching decoder parses, so a change to one side needs the same change to the
     * other.
     */
    companion object {
        @Throws(JSONException::class)
        fun fromEncryptedMessage(msg: EncryptedMessage): LocalMessageEntity {
            // The clock is read once, so both fallbacks below use the same instant.
            val nowMs = System.currentTimeMillis()
            // If createdAt is missing, the current time is used instead. For example, a message
            // with no createdAt stored at 1700000000000 keeps that value as createdMs.
            val createdMs = msg.createdAt?.toDate()?.time ?: nowMs
            // A missing updatedAt falls back to createdMs rather than to the clock, so an unedited
            // message gets equal created and updated values.
            val updatedMs = msg.updatedAt?.toDate()?.time ?: createdMs

            return LocalMessageEntity(
                id = msg.id,
                chatId = msg.chatId,
                senderId = msg.senderId,
                senderName = msg.senderName,
                memberUidsJson = encodeStringList(msg.memberUids),
                messageType = msg.messageType,
                ciphertextB64 = msg.ciphertextB64,
                ivB64 = msg.ivB64,
                senderPublicKeyB64 = msg.senderPublicKeyB64,
                encryptionScheme = msg.encryptionScheme,
                fileName = msg.fileName,
                fileMimeType = msg.fileMimeType,
                fileSizeBytes = msg.fileSizeBytes,
                audioDurationSec = msg.audioDurationSec,
                audioUrl = msg.audioUrl,
                waveformJson = encodeIntList(msg.waveform),
                replyToId = msg.replyToId,
                replyToSender = msg.replyToSender,
                replyToText = msg.replyToText,
                viewOnce = msg.viewOnce,
                viewOnceOpenedByJson = encodeStringList(msg.viewOnceOpenedBy),
                mediaCleared = msg.mediaCleared,
                screenshotAlertBy = msg.screenshotAlertBy,
                forwarded = msg.forwarded,
                forwardCount = msg.forwardCount,
                deliveryState = msg.deliveryState,
                readByUidsJson = encodeStringList(msg.readByUids),
                receivedByUidsJson = encodeStringList(msg.receivedByUids),
                chunkCount = msg.chunkCount,
                thumbnailB64 = msg.thumbnailB64,
                stickerId = msg.stickerId,
                gifId = msg.gifId,
                reactionsJson = encodeStringListMap(msg.reactions),
                pollVotesJson = encodeStringListMap(msg.pollVotes),
                edited = msg.edited,
                editedAtMs = msg.editedAt?.toDate()?.time,
                disappearAtMs = msg.disappearAtMs,
                createdAtMs = createdMs,
                updatedAtMs = updatedMs
            )
        }

        /**
         * Writes each string as one array element, so ["a","b"] becomes ["a","b"] in JSON text. An
         * empty list gives "[]", which matches the column defaults.
         */
        fun encodeStringList(list: List<String>): String {
            val arr = JSONArray()
            list.forEach { arr.put(it) }
            return arr.toString()
        }

        /** Blank or malformed input yields an empty list; empty entries are dropped. */
        fun decodeStringList(raw: String?): List<String> {
            // Null, empty or whitespace-only input returns before any parsing is attempted.
            if (raw.isNullOrBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                // optString reads every element as text, and the filter then drops empty ones. For
                // example, ["u1",""] decodes to [u1].
                List(arr.length()) { arr.optString(it) }.filter { it.isNotEmpty() }
            } catch (_: Exception) { emptyList() }
        }

        fun encodeIntList(list: List<Int>): String {
            val arr = JSONArray()
            list.forEach { arr.put(it) }
            return arr.toString()
        }

        /**
         * Mirrors decodeStringList for integers. Blank or unparsable input yields an empty list.
         */
        fun decodeIntList(raw: String?): List<Int> {
            if (raw.isNullOrBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                // optInt falls back to 0 for an element it cannot read as a number, so ["x",5]
                // decodes to [0,5] and keeps its length. This differs from decodeStringList, which
                // drops bad entries.
                List(arr.length()) { arr.optInt(it) }
            } catch (_: Exception) { emptyList() }
        }

        @Throws(JSONException::class)
        fun encodeStringListMap(map: Map<String, List<String>>): String {
            // An empty map returns the same "{}" that the column default and the decoder's early
            // check use.
            if (map.isEmpty()) return "{}"
            val obj = JSONObject()
            // Each value list becomes a JSON array under its key. An empty list is still written
            // as [], but the decoder later omits that key.
            map.forEach { (key, value) ->
                val arr = JSONArray()
                value.forEach { arr.put(it) }
                obj.put(key, arr)
            }
            return obj.toString()
        }

        /** Keys whose lists end up empty after dropping empty entries are left out. */
        fun decodeStringListMap(raw: String?): Map<String, List<String>> {
            // The literal "{}" skips parsing because it can only decode to an empty map.
            if (raw.isNullOrBlank() || raw == "{}") return emptyMap()
            return try {
                val obj = JSONObject(raw)
                // The map is built inside the try, so any parse failure discards the whole map
                // rather than returning part of it.
                buildMap {
                    obj.keys().forEach { key ->
                        val arr = obj.optJSONArray(key)
                        if (arr != null) {
                            val values = List(arr.length()) { arr.optString(it) }.filter { it.isNotEmpty() }
                            // Keys are kept only if at least one non-empty entry survives. For
                            // example, {"k1":["u1",""],"k2":[],"k3":"x"} decodes to {k1=[u1]}.
                            if (values.isNotEmpty()) put(key, values)
                        }
                    }
                }
            } catch (_: Exception) { emptyMap() }
        }
    }
}
