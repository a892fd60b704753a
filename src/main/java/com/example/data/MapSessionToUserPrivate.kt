/*
 * Builds a private profile for uid from a session; blank or missing contacts become null.
 */
package com.example.data

internal fun mapSessionToUserPrivate(session: UserSession?, uid: String): UserPrivate =
    UserPrivate(
        id = uid,
        userId = uid,
        email = session?.email?.takeIf { it.isNotBlank() },
        phoneNumber = session?.phoneNumber?.takeIf { it.isNotBlank() },
    )
