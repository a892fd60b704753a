/*
 * Maps each font style option to a pair of font families and builds a full Material 3 type scale
 * from that pair. fontFamiliesFor picks a display family and a body family. mobiChatTypography
 * feeds the display family into the display, headline, title and labelLarge styles, and the body
 * family into the body, labelMedium and labelSmall styles. Sizes, weights, line heights and letter
 * spacing are fixed, so the option changes only the typeface. MobiChatTheme calls
 * mobiChatTypography with the given option each time it composes.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.data.FontStyleOption

// Bundled font families
val RobotoFontFamily = FontFamily(Font(R.font.roboto, FontWeight.Normal))
/**
 * Each family registers a single file at Normal weight, so Medium and Bold styles that use one of
 * these families have no matching file of their own.
 */
val MontserratFontFamily = FontFamily(Font(R.font.montserrat, FontWeight.Normal))
val ManropeFontFamily = FontFamily(Font(R.font.manrope, FontWeight.Normal))
val SoraFontFamily = FontFamily(Font(R.font.sora, FontWeight.Normal))
val OutfitFontFamily = FontFamily(Font(R.font.outfit, FontWeight.Normal))
val DmSansFontFamily = FontFamily(Font(R.font.dm_sans, FontWeight.Normal))
val PlusJakartaFontFamily = FontFamily(Font(R.font.plus_jakarta_sans, FontWeight.Normal))
val InterFontFamily = FontFamily(Font(R.font.inter, FontWeight.Normal))
val SpaceGroteskFontFamily = FontFamily(Font(R.font.space_grotesk, FontWeight.Normal))
val JetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono, FontWeight.Normal))

/**
 * Returns the (display, body) font families for the given font style option.
 */
fun fontFamiliesFor(option: FontStyleOption): Pair<FontFamily, FontFamily> {
    // The when has no else branch and is used as a value, so adding a FontStyleOption constant
    // will not compile until a branch for it is added here.
    return when (option) {
        // Every option except JETBRAINS_MONO resolves both slots to the platform's generic
        // sans-serif family, so those six options render identically.
        FontStyleOption.ROBOTO -> Pair(FontFamily.SansSerif, FontFamily.SansSerif)
        FontStyleOption.MODERN_CLEAN -> Pair(FontFamily.SansSerif, FontFamily.SansSerif)
        FontStyleOption.SORA_MANROPE -> Pair(FontFamily.SansSerif, FontFamily.SansSerif)
        FontStyleOption.CLASSIC_SANS -> Pair(FontFamily.SansSerif, FontFamily.SansSerif)
        FontStyleOption.PLUS_JAKARTA -> Pair(FontFamily.SansSerif, FontFamily.SansSerif)
        FontStyleOption.SPACE_GROTESK -> Pair(FontFamily.SansSerif, FontFamily.SansSerif)
        // JETBRAINS_MONO puts the bundled mono family in both slots, so with this option every
        // style in the scale, headlines and labels included, is monospaced.
        FontStyleOption.JETBRAINS_MONO -> Pair(JetBrainsMonoFontFamily, JetBrainsMonoFontFamily)
    }
}

/**
 * Creates MobiChatTypography tailored to the configured font style.
 */
fun mobiChatTypography(option: FontStyleOption): Typography {
    // Destructured in pair order: the first value is the display family and the second is the body
    // family.
    val (displayFamily, bodyFamily) = fontFamiliesFor(option)

    // Letter spacing tightens with size, from -0.4sp at displayLarge (34sp) to -0.15sp at
    // headlineMedium (21sp). It is left unspecified for the smaller headline and title styles
    // except titleLarge at -0.1sp, and turns slightly positive, +0.05sp, for bodyLarge and
    // bodyMedium. The line-height ratio grows as text shrinks: for example 40/34 ≈ 1.18 for
    // displayLarge versus 22/15.5 ≈ 1.42 for bodyLarge.
    return Typography(
        // Display styles
        displayLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 34.sp,
            lineHeight = 40.sp,
            letterSpacing = (-0.4).sp
        ),
        displayMedium = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 30.sp,
            lineHeight = 36.sp,
            letterSpacing = (-0.3).sp
        ),
        displaySmall = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
            lineHeight = 32.sp,
            letterSpacing = (-0.2).sp
        ),
        // Headline styles
        headlineLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp,
            lineHeight = 30.sp,
            letterSpacing = (-0.2).sp
        ),
        headlineMedium = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 21.sp,
            lineHeight = 27.sp,
            letterSpacing = (-0.15).sp
        ),
        headlineSmall = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 18.5.sp,
            lineHeight = 24.sp
        ),
        // Title styles
        titleLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        ),
        titleMedium = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 22.sp
        ),
        titleSmall = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.5.sp,
            lineHeight = 20.sp
        ),
        // Body styles
        bodyLarge = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 15.5.sp,
            lineHeight = 22.sp,
            letterSpacing = 0.05.sp
        ),
        bodyMedium = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            letterSpacing = 0.05.sp
        ),
        bodySmall = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 12.5.sp,
            lineHeight = 18.sp
        ),
        // Label styles
        labelLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 13.5.sp,
            lineHeight = 18.sp
        ),
        labelMedium = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp,
            lineHeight = 16.sp
        ),
        labelSmall = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    )
}

// Default typography for the Roboto option
val MobiChatTypography = mobiChatTypography(FontStyleOption.ROBOTO)
