/*
 * Keeps admin settings (maintenance state, disabled country codes, per-user expiry and country
 * maps, a local extension deadline, reported messages and seen alert ids) in one private
 * SharedPreferences file as JSON strings or a long. All but the alert ids are mirrored in
 * StateFlows for observers. load reads the stored values once per process into the flows. Most
 * update methods call load first, so the flows hold stored state before the new value replaces one
 * of them. They then write the same value back with apply, which commits asynchronously.
 */
package com.example.data

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object OzaraAdminControlStore {
    private const val PREFS = "ozara_admin_control_v1"
    private const val KEY_MAINTENANCE = "maintenance_json"
    private const val KEY_COUNTRIES = "disabled_countries_json"
    private const val KEY_USER_EXPIRY = "user_expiry_json"
    private const val KEY_USER_COUNTRY = "user_country_json"
    private const val KEY_EXTEND_UNTIL = "user_local_extend_until"
    private const val KEY_SEEN_ALERTS = "seen_alert_ids_json"
    private const val KEY_REPORTED = "reported_msgs_json"

    /**
     * Set only after load has read every entry; while false, each public method except
     * grantLocalTemporaryExtension and markAlertSeenIfNew triggers a load.
     */
    @Volatile private var loaded = false
    private val _maintenance = MutableStateFlow(ServiceMaintenanceConfig())
    val maintenance: StateFlow<ServiceMaintenanceConfig> = _maintenance.asStateFlow()

    private val _countryControl = MutableStateFlow(CountryControlConfig())
    val countryControl: StateFlow<CountryControlConfig> = _countryControl.asStateFlow()

    private val _userExpiryMap = MutableStateFlow<Map<String, Long>>(emptyMap())
    val userExpiryMap: StateFlow<Map<String, Long>> = _userExpiryMap.asStateFlow()

    private val _userCountryMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val userCountryMap: StateFlow<Map<String, String>> = _userCountryMap.asStateFlow()

    private val _localExtendUntilMs = MutableStateFlow(0L)
    val localExtendUntilMs: StateFlow<Long> = _localExtendUntilMs.asStateFlow()

    private val _reportedItems = MutableStateFlow<List<AdminReportedItem>>(emptyList())
    val reportedItems: StateFlow<List<AdminReportedItem>> = _reportedItems.asStateFlow()

    /**
     * Runs once per process and returns at once on later calls. Each key is read on its own, so a
     * missing key leaves that flow at its default.
     */
    fun load(context: Context) {
        if (loaded) return
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Corrupt entries are ignored and the current values are kept.
        sp.getString(KEY_MAINTENANCE, null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                // Fields missing from the stored object fall back to these defaults, so an object
                // with no message still yields the unavailable text.
                _maintenance.value = ServiceMaintenanceConfig(
                    isOffline = o.optBoolean("isOffline", false),
                    message = o.optString("message", "System Update - Service Unavailable - Please try later"),
                    offlineUntilMs = o.optLong("offlineUntilMs", 0L),
                    allowExtend = o.optBoolean("allowExtend", false),
                    updatedAtMs = o.optLong("updatedAtMs", 0L),
                )
            }
        }

        sp.getString(KEY_COUNTRIES, null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                // A missing codes array yields an empty set instead of failing.
                val arr = o.optJSONArray("codes") ?: JSONArray()
                val set = mutableSetOf<String>()
                for (i in 0 until arr.length()) {
                    // Codes are trimmed and uppercased with Locale.US, so " ug" becomes "UG";
                    // blank entries are dropped and duplicates merge in the set.
                    val c = arr.optString(i).trim().uppercase(Locale.US)
                    if (c.isNotBlank()) set += c
                }
                _countryControl.value = CountryControlConfig(set, o.optLong("updatedAtMs", 0L))
            }
        }

        sp.getString(KEY_USER_EXPIRY, null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                val map = mutableMapOf<String, Long>()
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // A value that is not a number becomes 0 instead of aborting the parse.
                    map[k] = o.optLong(k, 0L)
                }
                _userExpiryMap.value = map
            }
        }
        sp.getString(KEY_USER_COUNTRY, null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                val map = mutableMapOf<String, String>()
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    map[k] = o.optString(k)
                }
                _userCountryMap.value = map
            }
        }
        // Stored with putLong, so no JSON parsing is needed; it is 0 when no extension was ever
        // granted.
        _localExtendUntilMs.value = sp.getLong(KEY_EXTEND_UNTIL, 0L)

        sp.getString(KEY_REPORTED, null)?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                val list = mutableListOf<AdminReportedItem>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped instead of failing the whole list.
                    val o = arr.optJSONObject(i) ?: continue
                    list += AdminReportedItem(
                        id = o.optString("id"),
                        chatId = o.optString("chatId"),
                        messageId = o.optString("messageId"),
                        senderId = o.optString("senderId"),
                        senderName = o.optString("senderName"),
                        preview = o.optString("preview"),
                        reason = o.optString("reason"),
                        createdAtMs = o.optLong("createdAtMs", 0L),
                    )
                }
                _reportedItems.value = list
            }
        }

        // Set last, so a load stopped by an exception outside the runCatching blocks runs again on
        // the next call.
        loaded = true
    }

    /**
     * Replaces both maps wholesale instead of merging them, and writes both keys in a single edit.
     */
    fun updateDirectoryMeta(context: Context, expiryMap: Map<String, Long>, countryMap: Map<String, String>) {
        load(context)
        _userExpiryMap.value = expiryMap
        _userCountryMap.value = countryMap
        val expObj = JSONObject()
        expiryMap.forEach { (k, v) -> expObj.put(k, v) }
        val countryObj = JSONObject()
        countryMap.forEach { (k, v) -> countryObj.put(k, v) }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_EXPIRY, expObj.toString())
            .putString(KEY_USER_COUNTRY, countryObj.toString())
            .apply()
    }

    fun updateMaintenance(context: Context, cfg: ServiceMaintenanceConfig) {
        load(context)
        _maintenance.value = cfg
        val obj = JSONObject().apply {
            put("isOffline", cfg.isOffline)
            put("message", cfg.message)
            put("offlineUntilMs", cfg.offlineUntilMs)
            put("allowExtend", cfg.allowExtend)
            put("updatedAtMs", cfg.updatedAtMs)
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MAINTENANCE, obj.toString()).apply()
    }

    /**
     * Does not call load; it overwrites only the extension deadline, in memory and on disk.
     */
    fun grantLocalTemporaryExtension(context: Context, minutes: Int = 30) {
        // minutes is widened to Long before the multiply. With the default of 30, the deadline is
        // now plus 1,800,000 ms. Negative minutes give a deadline in the past.
        val until = System.currentTimeMillis() + minutes * 60_000L
        _localExtendUntilMs.value = until
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_EXTEND_UNTIL, until).apply()
    }

    fun updateCountryControl(context: Context, cfg: CountryControlConfig) {
        load(context)
        _countryControl.value = cfg
        val arr = JSONArray()
        // Codes are stored exactly as given; only load trims and uppercases them.
        cfg.disabledCountryCodes.forEach { arr.put(it) }
        val obj = JSONObject().apply {
            put("codes", arr)
            put("updatedAtMs", cfg.updatedAtMs)
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_COUNTRIES, obj.toString()).apply()
    }

    fun addReport(context: Context, item: AdminReportedItem) {
        load(context)
        // Newest first, one entry per report id, at most 100 kept.
        val merged = (listOf(item) + _reportedItems.value).distinctBy { it.id }.take(100)
        // distinctBy keeps the first occurrence, so re-adding an existing id puts the new item in
        // front and drops the old one. With 100 stored, a new id pushes out the oldest.
        _reportedItems.value = merged
        persistReports(context, merged)
    }

    fun removeReport(context: Context, reportId: String) {
        load(context)
        // An unknown id leaves the list unchanged, but it is still written to disk again.
        val next = _reportedItems.value.filter { it.id != reportId }
        _reportedItems.value = next
        persistReports(context, next)
    }

    /**
     * Writes the whole list as one JSON array under the same field names that load reads back.
     */
    private fun persistReports(context: Context, items: List<AdminReportedItem>) {
        val arr = JSONArray()
        items.forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("chatId", r.chatId)
                put("messageId", r.messageId)
                put("senderId", r.senderId)
                put("senderName", r.senderName)
                put("preview", r.preview)
                put("reason", r.reason)
                put("createdAtMs", r.createdAtMs)
            })
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_REPORTED, arr.toString()).apply()
    }

    // Returns true only the first time an alert id is seen; remembers the latest 50 ids.
    fun markAlertSeenIfNew(context: Context, alertId: String): Boolean {
        // Blank ids are never recorded and always count as not new.
        if (alertId.isBlank()) return false
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reads storage on every call instead of a flow. A missing key parses as an empty array. A
        // corrupt value is also treated as empty, so the id counts as new and the stored list is
        // rewritten with that id alone.
        val current = runCatching {
            JSONArray(sp.getString(KEY_SEEN_ALERTS, "[]").orEmpty()).let { arr ->
                buildList { for (i in 0 until arr.length()) add(arr.optString(i)) }
            }
        }.getOrDefault(emptyList())
        if (current.contains(alertId)) return false
        // The new id goes first, so when 50 are already stored the oldest one is dropped.
        val next = (listOf(alertId) + current).take(50)
        val out = JSONArray()
        next.forEach { out.put(it) }
        sp.edit().putString(KEY_SEEN_ALERTS, out.toString()).apply()
        return true
    }
}
