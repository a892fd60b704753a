/*
 * Builds a private profile from a session, with uid as display name; blank or missing contacts
 * become null.
 */
package com.example.data

private fun mapSessionToUserPrivate(session: UserSession?, uid: String): UserPrivate =
    UserPrivate(
        uid = uid,
        displayName = uid,
        email = session?.email?.takeIf { it.isNotBlank() },
        phoneNumber = session?.phoneNumber?.takeIf { it.isNotBlank() },
    )
