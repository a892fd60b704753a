/*
 * Font choices offered to the user, each with a display label and a short description.
 */
package com.example.data

/**
 * label is the text shown for the choice and may differ from the constant's name, as with
 * SORA_MANROPE and CLASSIC_SANS.
 */
enum class FontStyleOption(val label: String, val subtitle: String) {
    ROBOTO(
        label = "Roboto",
        subtitle = "Clean standard Android typography"
    ),
    SORA_MANROPE(
        label = "OZARA+ Pro",
        subtitle = "Montserrat display & Manrope body"
    ),
    MODERN_CLEAN(
        label = "Modern Clean",
        subtitle = "Sora display & Plus Jakarta body"
    ),
    PLUS_JAKARTA(
        label = "Plus Jakarta",
        subtitle = "Modern rounded geometric"
    ),
    SPACE_GROTESK(
        label = "Space Grotesk",
        subtitle = "Clean geometric sans"
    ),
    JETBRAINS_MONO(
        label = "JetBrains Mono",
        subtitle = "Clean technical monospace"
    ),
    CLASSIC_SANS(
        label = "DM Sans",
        subtitle = "Crisp clean sans-serif"
    )
}
