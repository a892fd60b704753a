/*
 * Holds a user's uid, names and contact details; email and phone default to empty.
 */
package com.example.data

data class UserSession(
    val uid: String,
    val displayName: String,
    val username: String,
    val email: String = "",
    val phoneNumber: String = ""
)
