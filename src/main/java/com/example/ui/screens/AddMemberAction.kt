/*
 * Click callback that passes the chosen user to onAddMember and then hides the add-member dialog
 * by clearing its shared visibility state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.UserPublic

internal class AddMemberAction(
    private val onAddMember: (UserPublic) -> Unit,
    private val u: UserPublic,
    private val showAddMemberDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onAddMember(u)
        // Close the add-member dialog after adding
        showAddMemberDialogState.value = false
    }
}
