/*
 * Closes the contacts sheet first by clearing the shared flag, then forwards user to
 * onStartDirectChat, in that order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.UserPublic

class StartDirectChatFromSheetB(val onStartDirectChat: Function1<UserPublic, *>, val user: UserPublic, val showContactsSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showContactsSheet.value = false
        onStartDirectChat.invoke(user)
    }
}
