/*
 * Reads the phone numbers stored on the device, turns each one into a set of salted SHA-256 hashes
 * of likely international digit forms, and matches those hashes against the phoneHash values of
 * directory users, so raw numbers are never compared. extractDeviceContactEntries queries the
 * contacts provider and builds RawDeviceContact rows. buildContactCandidates merges those rows
 * with locally saved contacts, keyed by matched user id or by phone hash. scanDeviceContacts
 * chains the two steps. Matches only succeed when directory hashes were produced by
 * hashNormalizedDigits with the same prefix, because every variant passes through it.
 */
package com.example.data

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.example.crypto.MobiLabsCrypto

object ContactsScanner {

    /**
     * Keeps only the digits and prepends "1" only when there are exactly ten digits and the first
     * is not 0. For example, "(555) 123-4567" becomes "15551234567", while "0712345678" is left
     * unchanged.
     */
    fun normalizePhoneToE164Digits(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return if (digits.length == 10 && !digits.startsWith("0")) "1$digits" else digits
    }

    /**
     * Formats a locally-entered number with a country dial code.
     */
    fun formatWithCountryDial(rawPhone: String, countryDial: String = "+256"): String {
        val trimmed = rawPhone.trim()
        // A blank or digitless dial code falls back to "256", and input with no digits at all is
        // returned trimmed but otherwise unchanged.
        val dial = countryDial.filter { it.isDigit() }.ifBlank { "256" }
        val digits = trimmed.filter { it.isDigit() }
        if (digits.isEmpty()) return trimmed
        // Branch order matters. For example, "0712 345 678" has digits "0712345678", starts with 0
        // and has at least nine digits, so it yields "+256712345678" before the ten-digit rule can
        // add "+1". "12345678" has eight digits and yields "+25612345678".
        return when {
            trimmed.startsWith("+") -> "+$digits"
            digits.startsWith("00") && digits.length > 4 -> "+${digits.drop(2)}"
            digits.startsWith("0") && digits.length >= 9 -> "+$dial${digits.drop(1)}"
            digits.length in 7..9 -> "+$dial$digits"
            digits.length == 10 -> "+1$digits"
            else -> "+$digits"
        }
    }

    fun hashNormalizedDigits(normalizedDigits: String): String {
        // The fixed prefix salts every hash, so changing it breaks matching against every hash
        // already stored elsewhere.
        return MobiLabsCrypto.sha256Hex("mobilabs_phone:$normalizedDigits")
    }

    fun hashPhoneNumber(rawPhone: String): String {
        return hashNormalizedDigits(normalizePhoneToE164Digits(rawPhone))
    }

    /** All salted hashes to try when matching device contacts against the directory. */
    fun hashVariantsForPhone(rawPhone: String, defaultCountryDial: String = "+256"): List<String> {
        val trimmed = rawPhone.trim()
        val digits = trimmed.filter { it.isDigit() }
        // Numbers with fewer than seven digits produce no variants and so can never match.
        if (digits.length < 7) return emptyList()

        val dial = defaultCountryDial.filter { it.isDigit() }.ifBlank { "256" }
        // An insertion-ordered set keeps the normalizePhoneToE164Digits form first, so the first
        // hash always equals hashPhoneNumber(rawPhone). The extractor relies on this as the
        // primary hash.
        val variants = linkedSetOf<String>()
        variants.add(normalizePhoneToE164Digits(trimmed))
        variants.add(digits)

        if (digits.startsWith("00") && digits.length > 4) {
            variants.add(digits.drop(2))
        }
        if (digits.startsWith("0") && digits.length >= 8) {
            // This strips every leading zero, not just one. For example, "0712345678" becomes
            // "712345678", which adds the variant "256712345678".
            val withoutTrunk = digits.trimStart('0')
            if (withoutTrunk.length >= 7) {
                variants.add(dial + withoutTrunk)
            }
        }
        if (digits.length in 7..9 && !trimmed.startsWith("+")) {
            variants.add(dial + digits)
        }
        if (digits.length == 10) {
            variants.add("1$digits")
        }

        return variants.map { hashNormalizedDigits(it) }.distinct()
    }

    /**
     * When hashVariants is not given, it holds only phoneHash, so matching falls back to that
     * single hash.
     */
    data class RawDeviceContact(
        val contactName: String,
        val phoneDisplay: String,
        val phoneHash: String,
        val hashVariants: List<String> = listOf(phoneHash)
    )

    fun extractDeviceContactEntries(
        context: Context,
        defaultCountryDial: String = "+256",
        maxContacts: Int = 250
    ): List<RawDeviceContact> {
        val results = mutableListOf<RawDeviceContact>()
        /**
         * Deduplicates on the primary hash, so a number saved under several contacts keeps only
         * the first one in ascending name order.
         */
        val seenHashes = mutableSetOf<String>()

        try {
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
            val cursor: Cursor? = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            )

            cursor?.use { c ->
                val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phoneIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                // Only accepted rows count toward maxContacts, so skipped or duplicate rows do not
                // use up the cap.
                while (c.moveToNext() && results.size < maxContacts) {
                    // A missing column or a null value becomes the name "Contact" or an empty
                    // phone number, and an empty phone number is then skipped by the length check.
                    val name = if (nameIdx >= 0) c.getString(nameIdx) ?: "Contact" else "Contact"
                    val phone = if (phoneIdx >= 0) c.getString(phoneIdx) ?: "" else ""
                    val digits = normalizePhoneToE164Digits(phone)
                    if (digits.length < 7) continue

                    val variants = hashVariantsForPhone(phone, defaultCountryDial)
                    val primaryHash = variants.firstOrNull() ?: hashPhoneNumber(phone)
                    if (primaryHash in seenHashes) continue
                    seenHashes.add(primaryHash)
                    results.add(
                        RawDeviceContact(
                            contactName = name,
                            phoneDisplay = phone,
                            phoneHash = primaryHash,
                            hashVariants = variants
                        )
                    )
                }
            }
        } catch (_: SecurityException) {
            return emptyList()
        } catch (_: Exception) {
            return emptyList()
        }

        return results
    }

    fun buildContactCandidates(
        entries: List<RawDeviceContact>,
        directoryUsers: List<UserPublic>,
        savedContacts: List<LocalAddedContact> = emptyList(),
        defaultCountryDial: String = "+256"
    ): List<DeviceContactCandidate> {
        // If two users share a hash, associateBy keeps the last one.
        val usersByPhoneHash = directoryUsers
            .filter { !it.phoneHash.isNullOrBlank() }
            .associateBy { it.phoneHash!! }
        val usersById = directoryUsers.associateBy { it.userId }

        val byKey = LinkedHashMap<String, DeviceContactCandidate>()

        fun matchFor(phoneDisplay: String, countryDial: String): UserPublic? {
            val variants = hashVariantsForPhone(phoneDisplay, countryDial.ifBlank { defaultCountryDial })
            // Returns the first directory user hit, following the order of the variants.
            return variants.firstNotNullOfOrNull { usersByPhoneHash[it] }
        }

        // Saved contacts are merged first and overwrite earlier entries with the same key. Device
        // entries are added only when their key is absent, so saved entries always win, and device
        // entries matching the same user collapse to the first one.
        savedContacts.forEach { entry ->
            val dial = entry.countryDial.ifBlank { defaultCountryDial }
            val matched = matchFor(entry.phoneDisplay, dial)
                ?: entry.matchedUserId?.let { usersById[it] }
            // An unmatched entry is keyed by its own phone hash, so it stays separate from matched
            // users.
            val key = matched?.userId ?: entry.phoneHash
            byKey[key] = DeviceContactCandidate(
                contactName = entry.contactName.ifBlank { entry.phoneDisplay },
                phoneDisplay = entry.phoneDisplay,
                phoneHash = entry.phoneHash,
                matchedUser = matched
            )
        }

        entries.forEach { entry ->
            val matched = entry.hashVariants.firstNotNullOfOrNull { usersByPhoneHash[it] }
                ?: usersByPhoneHash[entry.phoneHash]
            val key = matched?.userId ?: entry.phoneHash
            if (key !in byKey) {
                byKey[key] = DeviceContactCandidate(
                    contactName = entry.contactName,
                    phoneDisplay = entry.phoneDisplay,
                    phoneHash = entry.phoneHash,
                    matchedUser = matched
                )
            }
        }

        // Matched candidates come first, and each group is sorted case-insensitively by name.
        return byKey.values.sortedWith(
            compareByDescending<DeviceContactCandidate> { it.matchedUser != null }
                .thenBy { it.contactName.lowercase() }
        )
    }

    fun scanDeviceContacts(
        context: Context,
        directoryUsers: List<UserPublic>,
        defaultCountryDial: String = "+256"
    ): List<DeviceContactCandidate> {
        // Uses the default cap of 250 contacts and no saved contacts.
        return buildContactCandidates(
            extractDeviceContactEntries(context, defaultCountryDial),
            directoryUsers,
            defaultCountryDial = defaultCountryDial
        )
    }
}
