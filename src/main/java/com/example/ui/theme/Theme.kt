/*
 * Builds the app's Material 3 theme from three parts: a fixed dark colour scheme made from the
 * Color.kt constants, the rounded shape set, and a typography generated from the chosen font
 * option. It then passes all three to MaterialTheme, and composables under the content lambda read
 * them through MaterialTheme's accessors.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.AccentColorOption
import com.example.data.DarkModePreference
import com.example.data.FontStyleOption

// Rounded corner radii; extraSmall keeps the Material default
val MobiChatShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/* ── THEME ─────────────────────────────────────────────
 * Always applies the dark color scheme; only the font style option
 * changes the typography.
 * ========================================================================= */
@Composable
fun MobiChatTheme(
    darkModePreference: DarkModePreference = DarkModePreference.DARK,
    accentOption: AccentColorOption = AccentColorOption.TEAL_GREEN,
    fontStyle: FontStyleOption = FontStyleOption.ROBOTO,
    content: @Composable () -> Unit
) {
    // The container tiers reuse the four dark base colours in order from lowest to highest:
    // background, surface, surfaceAlt, then border for both high and highest. Outline and
    // outlineVariant also share border, and error is the only colour here not taken from Color.kt.
    val colorScheme = darkColorScheme(
        primary = WaDarkPrimary,
        onPrimary = Color.White,
        primaryContainer = WaDarkPrimaryContainer,
        onPrimaryContainer = Color.White,
        secondary = WaDarkDeep,
        onSecondary = Color.White,
        secondaryContainer = WaDarkSurfaceAlt,
        onSecondaryContainer = WaDarkInk,
        tertiary = OliHumanGreen,
        onTertiary = Color.White,
        background = WaDarkBg,
        onBackground = WaDarkInk,
        surface = WaDarkSurface,
        onSurface = WaDarkInk,
        surfaceVariant = WaDarkSurfaceAlt,
        onSurfaceVariant = WaDarkSubInk,
        error = Color(0xFFEF4444),
        onError = Color.White,
        outline = WaDarkBorder,
        outlineVariant = WaDarkBorder,
        surfaceContainerLowest = WaDarkBg,
        surfaceContainerLow = WaDarkSurface,
        surfaceContainer = WaDarkSurfaceAlt,
        surfaceContainerHigh = WaDarkBorder,
        surfaceContainerHighest = WaDarkBorder
    )

    // Neither this call nor the darkColorScheme call above is wrapped in remember, so both the
    // Typography and the colour scheme are rebuilt every time this function recomposes.
    val dynamicTypography = mobiChatTypography(fontStyle)

    // Any component inside content that reads MaterialTheme.colorScheme, shapes or typography gets
    // the values built above, not the Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = MobiChatShapes,
        typography = dynamicTypography,
        content = content
    )
}
