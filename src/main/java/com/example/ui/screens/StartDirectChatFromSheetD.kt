/*
 * No-argument action that clears showContactsSheet, closing the sheet, and afterwards starts a
 * direct chat by passing user on.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.UserPublic

class StartDirectChatFromSheetD(val onStartDirectChat: Function1<UserPublic, *>, val user: UserPublic, val showContactsSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showContactsSheet.value = false
        onStartDirectChat.invoke(user)
    }
}
