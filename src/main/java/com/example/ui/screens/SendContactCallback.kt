/*
 * Binds a user to a send-contact callback as a no-argument function that forwards that user.
 */
package com.example.ui.screens

import com.example.data.UserPublic

class SendContactCallback(
    private val onSendContact: (UserPublic) -> Unit,
    private val user: UserPublic,
) : () -> Unit {
    override fun invoke() = sendContact()

    fun sendContact() {
        onSendContact(user)
    }
}
