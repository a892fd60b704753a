/*
 * Adapts a saved link into a no-argument callback that deletes it by id through the supplied
 * handler.
 */
package com.example.ui.screens

import com.example.data.LocalSavedLink

internal class DeleteSavedLinkAction(
    private val onDeleteSavedLink: (String) -> Unit,
    private val item: LocalSavedLink,
) : () -> Unit {
    override fun invoke() {
        onDeleteSavedLink(item.id)
    }
}
