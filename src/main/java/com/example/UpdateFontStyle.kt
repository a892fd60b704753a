/*
 * Adapts the view model's updateFontStyle into a function taking one FontStyleOption, forwarded
 * without any checks.
 */
package com.example

import com.example.data.FontStyleOption
import com.example.ui.MobiChatViewModel

class UpdateFontStyle(private val viewModel: MobiChatViewModel) : Function1<FontStyleOption, Unit> {
    override fun invoke(fontStyle: FontStyleOption) {
        viewModel.updateFontStyle(fontStyle)
    }
}
