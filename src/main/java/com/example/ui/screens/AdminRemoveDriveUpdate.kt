/*
 * Wraps the view model's update removal as a no-argument callback that returns nothing.
 */
package com.example.ui.screens

import com.example.ui.MobiChatViewModel

class AdminRemoveDriveUpdate(private val viewModel: MobiChatViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.adminRemoveDriveUpdate()
    }
}
