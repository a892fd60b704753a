/*
 * Forwards each emitted theme config's online-status visibility and auto-save-media flags to the
 * view model's repository, one setter call per flag.
 */
package com.example.ui

import com.example.data.LocalThemeConfig
import kotlinx.coroutines.flow.FlowCollector

internal class PrivacySettingsCollector(
    private val viewModel: MobiChatViewModel
) : FlowCollector<LocalThemeConfig> {
    override suspend fun emit(value: LocalThemeConfig) {
        viewModel.repository.setPrivacyOnlineStatusVisible(value.onlineStatusVisible)
        viewModel.repository.setPrivacyAutoSaveMedia(value.autoSaveMediaEnabled)
    }
}
