/*
 * Prefills the add-TV-channel dialog from a saved link and then sets the flag that opens it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.LocalSavedLink

internal class ShowAddTvDialogAction(
    private val item: LocalSavedLink,
    private val tvChannelUrlDelegate: MutableState<String>,
    private val tvChannelNameDelegate: MutableState<String>,
    private val showAddTvDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tvChannelUrlDelegate.value = item.url
        // The name is cut to the first 22 characters, so a 30-character title loses its last 8,
        // and shorter titles pass unchanged.
        tvChannelNameDelegate.value = item.title.take(22)
        showAddTvDialogDelegate.value = true
    }
}
