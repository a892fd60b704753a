/*
 * Keeps a user's id in the shared selection list in step with a checkbox's new state.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.UserPublic

/** Checkbox change handler for user rows on the create-group page. */
class CreateGroupUserSwitchChange(
    private val selectedIds: SnapshotStateList<String>,
    private val user: UserPublic
) : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        // The new state arrives as the argument rather than from a stored flag.
        if (isOn) selectedIds.add(user.userId) else selectedIds.remove(user.userId)
    }
}
