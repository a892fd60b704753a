/*
 * Defines the app's palette as top-level Compose Color constants written as 0xAARRGGBB literals,
 * whose FF alpha byte makes every colour fully opaque. MobiChatTheme builds its colour scheme from
 * the dark set, and the remaining light and accent values are plain constants that other code can
 * import.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/* ======================================================
 * LIGHT MODE PALETTE — Ozara Style
 * ====================================================== */
val OzaraLightBg          = Color(0xFFFFFFFF)
val OzaraLightSurface     = Color(0xFFFFFFFF)
val OzaraLightSurfaceAlt  = Color(0xFFF0F2F5)
val OzaraLightBorder      = Color(0xFFE9EDEF)
val OzaraLightInk         = Color(0xFF111B21)
val OzaraLightSubInk      = Color(0xFF667781)
val OzaraLightPrimaryContainer = Color(0xFFDCF8C6)

val OliLightGreen         = Color(0xFF25D366)
val OliDarkGreen          = Color(0xFF075E54)
/**
 * OliHumanGreen repeats OliDarkGreen's value, and the theme uses this one as its tertiary colour.
 */
val OliHumanGreen         = Color(0xFF075E54)

/* Dark palette */
val WaDarkBg              = Color(0xFF0B141A)
val WaDarkSurface         = Color(0xFF111B21)
val WaDarkSurfaceAlt      = Color(0xFF202C33)
val WaDarkBorder          = Color(0xFF2A3942)
val WaDarkInk             = Color(0xFFE9EDEF)
val WaDarkSubInk          = Color(0xFF8696A0)
val WaDarkPrimary         = Color(0xFF25D366)
val WaDarkDeep            = Color(0xFF075E54)
val WaDarkPrimaryContainer = Color(0xFF075E54)
val WaDarkOnPrimaryContainer = Color(0xFFFFFFFF)
val WaDarkOutgoingBubble  = Color(0xFF005C4B)

/* ── ACCENTS ────────────────────────────── */
val OnlineGreen     = Color(0xFF25D366)
val WhatsAppGreen   = Color(0xFF075E54)
val WhatsAppButtonGreen = Color(0xFF25D366)
val WhatsAppChatBg  = Color(0xFFEFEAE2)
val WhatsAppSentBubble = Color(0xFFDCF8C6)
val WhatsAppBlueTick = Color(0xFF53BDEB)
val WhatsAppGreyTick = Color(0xFF667781)
val LiveCrimson     = Color(0xFFD93025)
/**
 * MobiPink holds the same green as OnlineGreen, WhatsAppButtonGreen and WaDarkPrimary, so anything
 * drawn with it matches the theme's primary colour.
 */
val MobiPink        = Color(0xFF25D366)

/* ── Names that screens and components use ── */
@get:JvmName("whatsAppGreenAlias") val whatsAppGreen = WhatsAppGreen
@get:JvmName("liveCrimsonAlias") val liveCrimson = LiveCrimson
@get:JvmName("onlineGreenAlias") val onlineGreen = OnlineGreen
val WaGreen = WaDarkPrimary
val WaLightBlue = WhatsAppBlueTick
val WaMutedGrey = WaDarkSubInk

/* Splash and sign-in palette */
val BrandScreenBg = WaDarkBg
val BrandAccentGreen = WaDarkPrimary
val BrandDarkBorder = WaDarkBorder
val BrandSubInk = WaDarkInk
val BrandMutedInk = WaDarkSubInk
