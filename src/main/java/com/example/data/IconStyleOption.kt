/*
 * Each option pairs a display label with a background color value and a badge color value.
 */
package com.example.data

enum class IconStyleOption(
    val label: String,
    val bgHex: Long,
    val badgeHex: Long
) {
    WHATSAPP_GREEN("Dark Green", 0xFF075E54, 0xFF25D366),
    CLASSIC_WHITE("Classic White", 0xFFFFFFFF, 0xFF25D366),
    TEAL_BADGE("Teal Green", 0xFF25D366, 0xFFFFFFFF),
    DARK_INK("Charcoal", 0xFF111B21, 0xFF25D366),
}
