/*
 * Adds or removes a user's id in the shared selection list when its row is clicked, choosing by
 * the checked flag given at construction.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.UserPublic

/** Row click handler: toggles the user's selection based on its current checked state. */
class CreateGroupUserCheckClick(
    private val checked: Boolean,
    private val selectedIds: SnapshotStateList<String>,
    private val user: UserPublic
) : () -> Unit {
    override fun invoke() {
        // A checked row has its id removed and an unchecked one has it added, so each click flips
        // membership.
        if (checked) selectedIds.remove(user.userId) else selectedIds.add(user.userId)
    }
}
