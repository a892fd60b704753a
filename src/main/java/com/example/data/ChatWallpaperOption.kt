/*
 * Lists the selectable chat wallpapers, each pairing a display label and drawable with light and
 * dark background colours and a pattern tint.
 */
package com.example.data

import com.example.R

/**
 * Colour values are Long because literals such as 0xFFEFEAE2 exceed the Int range.
 */
enum class ChatWallpaperOption(
    val label: String,
    val drawableRes: Int,
    val lightBgHex: Long,
    val darkBgHex: Long,
    val patternTintHex: Long
) {
    /**
     * Several entries share background values, so the colours alone do not identify an entry.
     */
    STREET_ORANGE("Sunset Street", R.drawable.wp_street_orange, 0xFFEFEAE2, 0xFF111B21, 0xFF075E54),
    DARK_DOODLE("Dark Doodle", R.drawable.wp_dark_doodle, 0xFFF0F2F5, 0xFF0B141A, 0xFF25D366),
    PURE_WHITE("Night Squad", R.drawable.wp_night_squad, 0xFFFFFFFF, 0xFF111B21, 0xFF667781),
    SOFT_MINT("Cyber Neon", R.drawable.wp_cyber_hoodie, 0xFFDCF8C6, 0xFF075E54, 0xFF075E54),
    WARM_CREAM("Emerald Art", R.drawable.wp_emerald_mage, 0xFFEFEAE2, 0xFF111B21, 0xFF25D366),
    PLAIN_SLATE("Crimson Art", R.drawable.wp_crimson_ninja, 0xFFF0F2F5, 0xFF202C33, 0xFF075E54)
}
