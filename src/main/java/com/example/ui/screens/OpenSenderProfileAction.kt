/*
 * Opens a sender's profile by writing that user into the shared inspection state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.UserPublic

class OpenSenderProfileAction(
    private val senderObj: UserPublic?,
    private val inspectingUser: MutableState<UserPublic?>
) : () -> Unit {
    /**
     * A null sender leaves the current inspected user unchanged.
     */
    override fun invoke() { if (senderObj != null) inspectingUser.value = senderObj }
}
