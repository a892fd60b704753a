/*
 * Uses the same five-field signature as the publish adapter, but forwards the values to the view
 * model's test call instead.
 */
package com.example.ui.screens

import com.example.ui.MobiChatViewModel

class AdminTestDriveUpdate(private val viewModel: MobiChatViewModel) : Function5<Long, String, String, String, Boolean, Unit> {
    override fun invoke(code: Long, name: String, url: String, notes: String, mandatory: Boolean) {
        viewModel.adminTestDriveUpdate(code, name, url, notes, mandatory)
    }
}
