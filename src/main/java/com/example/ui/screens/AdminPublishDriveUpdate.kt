/*
 * Forwards the five update fields (code, name, url, notes and the mandatory flag) in the same
 * order to the view model's publish call.
 */
package com.example.ui.screens

import com.example.ui.MobiChatViewModel

class AdminPublishDriveUpdate(private val viewModel: MobiChatViewModel) : Function5<Long, String, String, String, Boolean, Unit> {
    override fun invoke(code: Long, name: String, url: String, notes: String, mandatory: Boolean) {
        viewModel.adminPublishDriveUpdate(code, name, url, notes, mandatory)
    }
}
