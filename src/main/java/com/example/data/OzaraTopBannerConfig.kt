/*
 * Configures the top banners: an on/off switch, autoplay, slide duration (default 4000), an
 * audience string and the banner list.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class OzaraTopBannerConfig(
    val enabled: Boolean = false,
    val autoPlay: Boolean = true,
    val slideDuration: Long = 4000L,
    val showTo: String = "ALL",
    val banners: List<OzaraBannerItem> = emptyList(),
    val updatedAtMs: Long = 0L
)
