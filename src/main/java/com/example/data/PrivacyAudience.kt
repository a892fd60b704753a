/*
 * Fixed set of four audiences, each pairing a stored key with display text.
 */
package com.example.data

/**
 * Audience a privacy setting applies to; [key] is the stored value, [label] the display text.
 */
enum class PrivacyAudience(val key: String, val label: String) {
    /**
     * Each key equals the constant's name, so valueOf(key) finds the entry.
     */
    EVERYONE("EVERYONE", "Everyone"),
    CONTACTS("CONTACTS", "My Contacts"),
    CONTACTS_EXCEPT("CONTACTS_EXCEPT", "My Contacts Except..."),
    NOBODY("NOBODY", "Nobody");
}
