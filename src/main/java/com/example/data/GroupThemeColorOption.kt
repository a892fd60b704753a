/*
 * Preset group theme colours, each kept as hex text and as an ARGB Long with alpha FF.
 */
package com.example.data

enum class GroupThemeColorOption(val label: String, val hexCode: String, val colorLong: Long) {
    GREEN("Green (Default)", "#25D366", 0xFF25D366),
    DARK_GREEN("Dark Green", "#075E54", 0xFF075E54),
    SLATE("Slate Grey", "#667781", 0xFF667781),
    CHARCOAL("Charcoal", "#111B21", 0xFF111B21),
    LIGHT_GREEN("Soft Green", "#DCF8C6", 0xFFDCF8C6),
    WARM_GOLD("Gold", "#EAB308", 0xFFEAB308),
    CRIMSON("Red", "#D93025", 0xFFD93025),
    BLACK("Dark Ink", "#111827", 0xFF111827);

    companion object {
        /**
         * Falls back to GREEN on null or on no match. For example, " #d93025 " is trimmed and
         * uppercased to "#D93025", which returns CRIMSON.
         */
        fun fromHex(hex: String?): GroupThemeColorOption {
            if (hex == null) return GREEN
            val cleanHex = hex.trim().uppercase()
            return entries.find { it.hexCode.uppercase() == cleanHex } ?: GREEN
        }
    }
}
