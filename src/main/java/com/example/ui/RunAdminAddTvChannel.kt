/*
 * Builds a custom TV channel from an admin's URL, name, category and country, then adds it to the
 * catalog and saves it locally. For admins it also pushes the overrides to the repository, and it
 * always posts feedback.
 */
package com.example.ui

import com.example.data.LiveTvCatalog
import com.example.data.TvCategory
import com.example.data.TvChannel
import com.example.data.adminSaveTvChannelOverrides

@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
internal suspend inline fun MobiChatViewModel.runAdminAddTvChannel(
    cleanUrl: String,
    cleanName: String,
    category: TvCategory,
    country: String
) {
    // URLs that are neither HLS nor MP4 streams are treated as embeds
    val isEmbed = !cleanUrl.contains(".m3u8", ignoreCase = true) && !cleanUrl.endsWith(".mp4", ignoreCase = true)
    // The id is built from the current time in milliseconds, and a blank or whitespace country
    // becomes "Global".
    val newCh = TvChannel(
        id = "custom_tv_${System.currentTimeMillis()}",
        name = cleanName,
        url = if (isEmbed) null else cleanUrl,
        embedUrl = if (isEmbed) cleanUrl else null,
        category = category,
        country = country.trim().ifBlank { "Global" },
        description = "Added channel"
    )
    LiveTvCatalog.addCustomChannel(newCh)
    LiveTvCatalog.persistLocal(appContext)
    // Only bootstrapped or boss admins upload the full custom-channel and removed-id lists, so for
    // anyone else the change stays local.
    if (isBootstrappedAdmin() || isBossAdmin.value) {
        repository.adminSaveTvChannelOverrides(
            LiveTvCatalog.customAddedChannels.value,
            LiveTvCatalog.removedChannelIds.value
        )
    }
    _feedbackMessage.value = "Added TV channel \"$cleanName\""
}
