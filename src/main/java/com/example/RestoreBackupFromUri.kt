/*
 * Adapts restoreBackupFromUri into a function taking an Android Uri, which it hands to the view
 * model unchanged.
 */
package com.example

import android.net.Uri
import com.example.ui.MobiChatViewModel

class RestoreBackupFromUri(private val viewModel: MobiChatViewModel) : Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        viewModel.restoreBackupFromUri(uri)
    }
}
