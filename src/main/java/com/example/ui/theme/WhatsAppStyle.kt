/*
 * Holds fixed color, dp and sp constants for the chat UI, grouped by screen area: header, bubbles,
 * media, voice notes, pills, input bar, chat list and mini player. Nothing is computed or changed
 * at runtime, so editing a value changes every screen that reads it.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Visual style tokens (colors, dimensions, font sizes) for the chat UI.
 */
object WhatsAppStyle {

    // ── Colors ───────────────────────────────────────────────────────────────
    val AppBg = Color(0xFF0B141A)
    val HeaderBg = Color(0xFF1F2C34)
    /**
     * Same value as InputPillBg, but a separate token, so editing one leaves the other unchanged.
     */
    val IncomingBubbleBg = Color(0xFF202C33)
    val OutgoingBubbleBg = Color(0xFF005C4B)
    val InputPillBg = Color(0xFF202C33)
    val ComposerBarBg = Color(0xFF111B21)
    /**
     * Shares its value with HeaderBg, as SystemPillText does with TextMuted.
     */
    val SystemPillBg = Color(0xFF1F2C34)
    val SystemPillText = Color(0xFF8696A0)
    val TextPrimary = Color(0xFFE9EDEF)
    val TextWhite = Color(0xFFFFFFFF)
    val TextMuted = Color(0xFF8696A0)
    val AccentGreen = Color(0xFF25D366)
    val DarkGreen = Color(0xFF075E54)
    val TickReadBlue = Color(0xFF53BDEB)
    /**
     * Same color as TickReadBlue, kept as a distinct token.
     */
    val LinkBlue = Color(0xFF53BDEB)
    val QuoteBg = Color(0xFF182229)

    // ── Dimensions ───────────────────────────────────────────────────────────
    val HeaderHeight = 56.dp
    val HeaderPaddingHorizontal = 8.dp
    val HeaderBackIconSize = 24.dp
    val HeaderAvatarSize = 40.dp
    val HeaderNameFontSize = 16.sp
    val HeaderSubtitleFontSize = 13.sp
    val HeaderActionIconSize = 24.dp
    val HeaderActionGap = 20.dp

    val ChatHorizontalPadding = 8.dp
    val MessageGap = 3.dp
    /**
     * Bubbles are 80 to 320 dp wide, and 8 dp start plus 7 dp end padding leaves 65 dp of content
     * at the minimum.
     */
    val BubbleMaxWidth = 320.dp
    val BubbleMinWidth = 80.dp
    val BubblePadStart = 8.dp
    val BubblePadTop = 6.dp
    val BubblePadEnd = 7.dp
    val BubblePadBottom = 5.dp
    val BubbleRadius = 7.5.dp
    val MessageFontSize = 15.sp
    val MessageLineHeight = 20.sp
    val SenderNameFontSize = 13.sp
    val TimeFontSize = 11.sp
    val TickWidth = 15.dp
    val TickHeight = 12.dp
    val TickTimeGap = 3.dp

    val MediaPadding = 3.dp
    val MediaMaxWidth = 280.dp
    val MediaMaxHeight = 300.dp
    val MediaCornerRadius = 6.dp
    val GifBadgeFontSize = 11.sp
    val VideoPlayCircleSize = 50.dp

    val VoiceBubbleWidth = 250.dp
    val VoiceBubbleHeight = 48.dp
    val VoicePlayCircleSize = 32.dp
    val VoicePlayIconSize = 16.dp
    val VoiceWaveformHeight = 28.dp
    val VoiceWaveformWidth = 130.dp
    val VoiceWaveformBarWidth = 2.5.dp
    /**
     * Each bar plus its gap spans 4.5 dp, so 28 whole bars (126 dp) fit in the 130 dp waveform
     * width.
     */
    val VoiceWaveformBarGap = 2.dp
    val VoiceDurationFontSize = 11.sp

    val SystemPillFontSize = 12.5.sp
    val SystemPillPadVertical = 6.dp
    val SystemPillPadHorizontal = 12.dp
    val DatePillPadVertical = 5.dp
    val DatePillPadHorizontal = 12.dp
    val PillRadius = 7.5.dp

    val InputBarHeight = 56.dp
    val InputBarPadVertical = 5.dp
    val InputBarPadHorizontal = 8.dp
    /**
     * With 5 dp vertical padding on each side, the 44 dp pill fills 54 dp of the 56 dp bar, and
     * the send/mic circle matches the pill's 44 dp.
     */
    val InputPillHeight = 44.dp
    val InputPillRadius = 24.dp
    val InputEmojiIconSize = 24.dp
    val InputAttachIconSize = 22.dp
    val InputCameraIconSize = 22.dp
    val SendMicCircleSize = 44.dp
    val SendMicIconSize = 22.dp

    val ChatListItemHeight = 72.dp
    val ChatListAvatarSize = 48.dp
    val ChatListNameFontSize = 16.sp
    val ChatListPreviewFontSize = 14.sp
    val ChatListTimeFontSize = 12.sp
    val ChatListUnreadBadgeSize = 20.dp

    val MiniPlayerHeight = 56.dp
    val MiniPlayerPadVertical = 8.dp
    val MiniPlayerPadHorizontal = 12.dp
    /**
     * The 32 dp circle plus 8 dp padding above and below totals 48 dp, inside the 56 dp player
     * height.
     */
    val MiniPlayerPlayCircleSize = 32.dp
    val MiniPlayerProgressHeight = 3.dp
    val MiniPlayerSenderFontSize = 13.sp
    val MiniPlayerChatFontSize = 12.sp
    val MiniPlayerTimeFontSize = 11.sp
    val MiniPlayerSpeedFontSize = 13.sp
    val MiniPlayerSpeedRadius = 12.dp
    val MiniPlayerCloseIconSize = 20.dp

    // ── Names that screens use ───────────────────────────────────────────────
    @get:JvmName("appBgAlias") val appBg = AppBg
    @get:JvmName("headerBgAlias") val headerBg = HeaderBg
    @get:JvmName("inputPillBgAlias") val inputPillBg = InputPillBg
    @get:JvmName("systemPillBgAlias") val systemPillBg = SystemPillBg
    @get:JvmName("textPrimaryAlias") val textPrimary = TextPrimary
    @get:JvmName("textSecondaryAlias") val textSecondary = SystemPillText
    @get:JvmName("textMutedAlias") val textMuted = TextMuted
    @get:JvmName("accentGreenAlias") val accentGreen = AccentGreen
    @get:JvmName("filterTabSelectedAlias") val filterTabSelected = DarkGreen
    @get:JvmName("headerHeightAlias") val headerHeight = HeaderHeight
    @get:JvmName("headerPaddingHorizontalAlias") val headerPaddingHorizontal = HeaderPaddingHorizontal
    @get:JvmName("headerBackIconSizeAlias") val headerBackIconSize = HeaderBackIconSize
    @get:JvmName("headerAvatarSizeAlias") val headerAvatarSize = HeaderAvatarSize
    @get:JvmName("headerNameFontSizeAlias") val headerNameFontSize = HeaderNameFontSize
    @get:JvmName("headerSubtitleFontSizeAlias") val headerSubtitleFontSize = HeaderSubtitleFontSize
    @get:JvmName("chatHorizontalPaddingAlias") val chatHorizontalPadding = ChatHorizontalPadding
    @get:JvmName("messageGapAlias") val messageGap = MessageGap
    @get:JvmName("bubbleMaxWidthAlias") val bubbleMaxWidth = BubbleMaxWidth
    @get:JvmName("gifBadgeFontSizeAlias") val gifBadgeFontSize = GifBadgeFontSize
}
