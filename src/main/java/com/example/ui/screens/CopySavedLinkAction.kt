/*
 * Turns a saved link into a click callback that copies its URL through copyToClipboard and passes
 * onShowMessage along to that helper.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.LocalSavedLink

internal class CopySavedLinkAction(
    private val item: LocalSavedLink,
    private val context: Context,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(
            context,
            onShowMessage,
            item.url,
        )
    }
}
