/*
 * Wraps exportFullBackupToShare as a no-argument function that simply delegates to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ExportFullBackupToShare(private val viewModel: MobiChatViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.exportFullBackupToShare()
    }
}
