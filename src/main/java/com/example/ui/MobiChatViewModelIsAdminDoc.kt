/*
 * Decides whether the current user counts as admin, from the document flag or a case-insensitive
 * email comparison.
 */
package com.example.ui

import com.example.data.UserSession

/**
 * Admin privileges are granted by the document flag or by matching the signed-in
 * account's email against the owner address.
 */
internal fun isAdminDocument(
    docIsAdmin: Boolean,
    session: UserSession?
): Boolean {
    return docIsAdmin ||
        session?.email.orEmpty().equals("owner@mobichat.example", ignoreCase = true)
}
