/*
 * Keeps a newest-first list of call records, capped at 120, in SharedPreferences as a JSON array.
 * It mirrors that list in a StateFlow for observers, along with a count of unseen missed calls.
 * load reads and parses the stored JSON only once; recordCall and markMissedSeen call it first, so
 * the flows are filled before they change. The unseen count compares each missed call's timestamp
 * with a stored seen-at time, which markMissedSeen moves to the current time.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object CallHistoryStore {
    private const val PREFS = "ozara_call_history_v1"
    private const val KEY_RECORDS = "records_json"
    private const val KEY_SEEN_MISSED_AT = "seen_missed_at_ms"

    /**
     * Holds the list, newest first; each change assigns a whole new list, so collectors receive a
     * fresh value.
     */
    private val _calls = MutableStateFlow<List<CallRecord>>(emptyList())
    val calls: StateFlow<List<CallRecord>> = _calls.asStateFlow()

    /**
     * Counts MISSED records whose timestamp is later than the stored seen-at time.
     */
    private val _unreadMissedCount = MutableStateFlow(0)
    val unreadMissedCount: StateFlow<Int> = _unreadMissedCount.asStateFlow()

    /**
     * Set after the first load; Volatile makes a write on one thread visible to reads on other
     * threads.
     */
    @Volatile
    private var loaded = false

    fun load(context: Context) {
        // Later calls return here, so changes made in memory are not replaced by a second read
        // from disk.
        if (loaded) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key becomes an empty string, which parseRecords turns into an empty list.
        val raw = prefs.getString(KEY_RECORDS, null).orEmpty()
        // With the default 0, every stored missed call counts as unseen until markMissedSeen has
        // run once.
        val seenAt = prefs.getLong(KEY_SEEN_MISSED_AT, 0L)
        val parsed = parseRecords(raw)
        _calls.value = parsed
        _unreadMissedCount.value = parsed.count { it.direction == CallDirection.MISSED && it.timestampMs > seenAt }
        loaded = true
    }

    fun recordCall(context: Context, record: CallRecord) {
        load(context)
        // The new record goes first, and distinctBy keeps the first entry for each id, so a
        // repeated id replaces the older entry. For example, 120 stored records plus a new id make
        // 121, and take drops the oldest.
        val updated = (listOf(record) + _calls.value)
            .distinctBy { it.id }
            .take(120)
        _calls.value = updated
        persist(context, updated)
        // The seen-at time is read again here instead of cached, so the count reflects any earlier
        // markMissedSeen.
        val seenAt = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_SEEN_MISSED_AT, 0L)
        _unreadMissedCount.value = updated.count { it.direction == CallDirection.MISSED && it.timestampMs > seenAt }
    }

    fun markMissedSeen(context: Context) {
        load(context)
        val now = System.currentTimeMillis()
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SEEN_MISSED_AT, now)
            .apply()
        // The count is set to zero directly instead of being recounted against the new time.
        _unreadMissedCount.value = 0
    }

    /**
     * Only the record list is removed; the stored seen-at time is kept.
     */
    fun clearAll(context: Context) {
        _calls.value = emptyList()
        _unreadMissedCount.value = 0
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_RECORDS)
            .apply()
    }

    /**
     * Writes each record as a JSON object with enum values stored by name; the keys must match the
     * ones parseRecords reads.
     */
    private fun persist(context: Context, list: List<CallRecord>) {
        val arr = JSONArray()
        list.forEach { record ->
            val obj = JSONObject().apply {
                put("id", record.id)
                put("peerUid", record.peerUid)
                put("peerName", record.peerName)
                /**
                 * A null avatar is stored as an empty string, which parseRecords turns back into
                 * null.
                 */
                put("peerAvatarData", record.peerAvatarData ?: "")
                put("peerVerified", record.peerVerified)
                put("callType", record.callType.name)
                put("direction", record.direction.name)
                put("durationSec", record.durationSec)
                put("timestampMs", record.timestampMs)
            }
            arr.put(obj)
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RECORDS, arr.toString())
            .apply()
    }

    private fun parseRecords(raw: String): List<CallRecord> {
        if (raw.isBlank()) return emptyList()
        // Any exception from malformed JSON discards the whole list, not just the bad entry.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Entries that are not objects, or that have no non-blank id, are skipped.
                    val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                    add(
                        CallRecord(
                            id = id,
                            peerUid = o.optString("peerUid"),
                            peerName = o.optString("peerName").ifBlank { "Contact" },
                            peerAvatarData = o.optString("peerAvatarData").takeIf { it.isNotBlank() },
                            peerVerified = o.optBoolean("peerVerified", false),
                            callType = runCatching { CallType.valueOf(o.optString("callType")) }
                                .getOrDefault(CallType.VOICE),
                            direction = runCatching { CallDirection.valueOf(o.optString("direction")) }
                                .getOrDefault(CallDirection.OUTGOING),
                            durationSec = o.optInt("durationSec", 0),
                            timestampMs = o.optLong("timestampMs", System.currentTimeMillis())
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
