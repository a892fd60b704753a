/*
 * Removes a TV channel from the local catalog and storage, then syncs overrides for privileged
 * admins and posts feedback.
 */
package com.example.ui

import com.example.data.LiveTvCatalog
import com.example.data.adminSaveTvChannelOverrides

suspend fun MobiChatViewModel.removeTvChannel(channelId: String, channelName: String) {
    LiveTvCatalog.removeChannel(channelId)
    LiveTvCatalog.persistLocal(appContext)
    
    if (isBootstrappedAdmin() || isBossAdmin.value) {
        // Sends the complete added and removed sets, not just this one change.
        repository.adminSaveTvChannelOverrides(
            LiveTvCatalog.customAddedChannels.value,
            LiveTvCatalog.removedChannelIds.value
        )
    }
    _feedbackMessage.value = "Removed TV channel \"$channelName\""
}
