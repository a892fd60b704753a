/*
 * Keeps one user's locally added contacts in memory as an observable StateFlow and mirrors every
 * change into SharedPreferences as a JSON array under a per-uid key. Each public mutator first
 * calls load so the in-memory list belongs to the given uid. It then builds a whole new list,
 * publishes it and writes it back. load reads storage only once per uid, and passing a different
 * uid replaces the list. parse and persist convert between the stored JSON and contact objects in
 * opposite directions.
 */
package com.example.data

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object SavedContactsStore {
    private const val PREFS = "ozara_saved_contacts_v1"

    private val _contacts = MutableStateFlow<List<LocalAddedContact>>(emptyList())
    val contacts: StateFlow<List<LocalAddedContact>> = _contacts.asStateFlow()

    /**
     * Records which uid the flow currently holds, so repeated load calls for that uid skip the
     * storage read.
     */
    @Volatile
    private var loadedForUid: String? = null

    /** Loads the saved contacts of [uid], unless [uid] is blank or already loaded. */
    fun load(context: Context, uid: String) {
        if (uid.isBlank() || loadedForUid == uid) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key becomes an empty string, which parse turns into an empty list.
        val raw = prefs.getString("contacts_$uid", null).orEmpty()
        _contacts.value = parse(raw)
        loadedForUid = uid
    }

    fun upsertContact(context: Context, uid: String, contact: LocalAddedContact) {
        load(context, uid)
        val normalizedHash = contact.phoneHash.trim()
        // The new contact goes first, and older entries with the same id are dropped. Entries with
        // the same trimmed hash are also dropped when that hash is non-blank. The result is then
        // sorted by name, ignoring case.
        val merged = buildList {
            add(contact)
            addAll(
                _contacts.value.filter { existing ->
                    existing.id != contact.id &&
                        (normalizedHash.isBlank() || existing.phoneHash != normalizedHash)
                },
            )
        }.sortedBy { it.contactName.lowercase(Locale.US) }
        _contacts.value = merged
        persist(context, uid, merged)
    }

    /**
     * Marks local contacts that match the [UserPublic.phoneHash] of the given users.
     */
    fun syncMatchedUsers(
        context: Context,
        uid: String,
        users: List<UserPublic>,
        defaultCountryDial: String,
    ) {
        load(context, uid)
        // Users without a hash are ignored; if two users share a hash, associateBy keeps the last
        // one.
        val byHash = users
            .filter { !it.phoneHash.isNullOrBlank() }
            .associateBy { it.phoneHash!! }
        var anyChanged = false
        val updated = _contacts.value.map { contact ->
            val hashes = ContactsScanner.hashVariantsForPhone(
                contact.phoneDisplay,
                contact.countryDial.ifBlank { defaultCountryDial },
            )
            // Hash variants of the display number are tried first, and the stored hash is the
            // fallback. A contact with no match keeps its current matchedUserId, so matches are
            // never cleared here.
            val match = hashes.firstNotNullOfOrNull { byHash[it] }
                ?: byHash[contact.phoneHash]
            if (match != null && contact.matchedUserId != match.userId) {
                anyChanged = true
                contact.copy(matchedUserId = match.userId)
            } else {
                contact
            }
        }
        // The flow is published and storage written only when at least one contact gained a
        // different matched user.
        if (anyChanged) {
            _contacts.value = updated
            persist(context, uid, updated)
        }
    }

    fun removeContact(context: Context, uid: String, contactId: String) {
        load(context, uid)
        val next = _contacts.value.filterNot { it.id == contactId }
        _contacts.value = next
        persist(context, uid, next)
    }

    private fun persist(context: Context, uid: String, list: List<LocalAddedContact>) {
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(
                JSONObject().apply {
                    put("id", c.id)
                    put("contactName", c.contactName)
                    put("phoneDisplay", c.phoneDisplay)
                    put("phoneHash", c.phoneHash)
                    put("countryDial", c.countryDial)
                    // A null matchedUserId is stored as an empty string, and parse reads a blank
                    // value back as null.
                    put("matchedUserId", c.matchedUserId.orEmpty())
                    put("addedAtMs", c.addedAtMs)
                },
            )
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("contacts_$uid", arr.toString())
            .apply()
    }

    private fun parse(raw: String): List<LocalAddedContact> {
        if (raw.isBlank()) return emptyList()
        // Any JSON error returns an empty list instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val phoneHash = o.optString("phoneHash").trim()
                    val display = o.optString("phoneDisplay").trim()
                    // Entries with no display number or no hash are skipped.
                    if (display.isBlank() || phoneHash.isBlank()) continue
                    // Missing fields get defaults: the id comes from the first 12 hash characters,
                    // the name from the display number, and addedAtMs from the current time.
                    add(
                        LocalAddedContact(
                            id = o.optString("id").ifBlank { "c_${phoneHash.take(12)}" },
                            contactName = o.optString("contactName").trim().ifBlank { display },
                            phoneDisplay = display,
                            phoneHash = phoneHash,
                            countryDial = o.optString("countryDial").ifBlank { "+256" },
                            matchedUserId = o.optString("matchedUserId").takeIf { it.isNotBlank() },
                            addedAtMs = o.optLong("addedAtMs", System.currentTimeMillis()),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
