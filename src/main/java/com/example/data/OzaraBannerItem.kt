/*
 * Holds a banner's display text, image and link, an active flag, and view and click counts, all
 * defaulted.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class OzaraBannerItem(
    val id: String = "",
    val imageUrl: String = "",
    val title: String = "",
    val subtitle: String = "",
    val linkUrl: String = "",
    val sponsorName: String = "",
    val active: Boolean = true,
    val views: Long = 0L,
    val clicks: Long = 0L,
)
