/*
 * Fixed set of accent color choices, each pairing a display label with a primary and a secondary
 * color value.
 */
package com.example.data

enum class AccentColorOption(
    val label: String,
    val primaryHex: Long,
    val secondaryHex: Long
) {
    /**
     * TEAL_GREEN and SOFT_GREEN share the same primary value, so only their secondary values tell
     * them apart.
     */
    TEAL_GREEN(
        label = "WhatsApp Green",
        primaryHex = 0xFF25D366L,
        secondaryHex = 0xFF075E54L
    ),
    /**
     * Swaps TEAL_GREEN's primary and secondary values.
     */
    DARK_GREEN(
        label = "Dark Green",
        primaryHex = 0xFF075E54L,
        secondaryHex = 0xFF25D366L
    ),
    LIGHT_GREY(
        label = "Light Grey",
        primaryHex = 0xFF667781L,
        secondaryHex = 0xFF111B21L
    ),
    CHARCOAL(
        label = "Charcoal",
        primaryHex = 0xFF111B21L,
        secondaryHex = 0xFF075E54L
    ),
    SOFT_GREEN(
        label = "Sent Green",
        primaryHex = 0xFF25D366L,
        secondaryHex = 0xFFDCF8C6L
    )
}
