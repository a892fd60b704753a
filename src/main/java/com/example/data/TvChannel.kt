/*
 * A TV channel playable from an embed page or a direct URL; derived properties tell the player
 * which path applies.
 */
package com.example.data

data class TvChannel(
    val id: String,
    val name: String,
    /** Direct stream URL; may be null. */
    val url: String? = null,
    /** Embed/iframe page URL; may be null. */
    val embedUrl: String? = null,
    val category: TvCategory = TvCategory.ALL,
    val country: String = "Global",
    val description: String = ""
) {
    val isEmbed: Boolean get() = !embedUrl.isNullOrBlank()
    /**
     * Only url is checked; any URL containing .m3u8, in any case, counts as HLS.
     */
    val isHls:   Boolean get() = !url.isNullOrBlank() && url.contains(".m3u8", ignoreCase = true)

    /** The URI to load into the player/WebView. */
    val streamUri: String get() = embedUrl ?: url ?: ""
}
