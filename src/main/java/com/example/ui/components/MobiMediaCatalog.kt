/*
 * Holds fixed, ordered lists of sticker and GIF entries for pickers to show, each with an emoji, a
 * caption and packed color values. gifById turns a stored GIF id back into its entry.
 */
package com.example.ui.components

object MobiMediaCatalog {
    /**
     * Entries alternate between the same two accent values, and each id is unique within the list.
     */
    val stickers =
        listOf(
            MobiStickerItem("stk_fire", "🔥", "On Fire!", 0xFF075E54),
            MobiStickerItem("stk_love", "❤️", "Much Love", 0xFF25D366),
            MobiStickerItem("stk_laugh", "😂", "Haha!", 0xFF075E54),
            MobiStickerItem("stk_clap", "👏", "Respect!", 0xFF25D366),
            MobiStickerItem("stk_100", "💯", "100% Real", 0xFF075E54),
            MobiStickerItem("stk_goal", "⚽", "GOAAAL!", 0xFF25D366),
            MobiStickerItem("stk_crown", "👑", "King / Queen", 0xFF075E54),
            MobiStickerItem("stk_party", "🎉", "Celebrate!", 0xFF25D366),
            MobiStickerItem("stk_cool", "😎", "Cool Vibes", 0xFF075E54),
            MobiStickerItem("stk_rocket", "🚀", "Let's Go!", 0xFF25D366),
            MobiStickerItem("stk_wave", "👋", "Hi There!", 0xFF075E54),
            MobiStickerItem("stk_popcorn", "🍿", "Movie Time", 0xFF25D366),
        )

    /**
     * Each GIF carries a start and an end color value, and several entries use the same value for
     * both.
     */
    val gifs =
        listOf(
            MobiGifItem("gif_vibe", "💃", "VIBE CHECK", 0xFF075E54, 0xFF075E54),
            MobiGifItem("gif_goal", "⚽", "GOAL CELEBRATION", 0xFF075E54, 0xFF25D366),
            MobiGifItem("gif_mindblown", "🤯", "MIND BLOWN", 0xFF111B21, 0xFF111B21),
            MobiGifItem("gif_applause", "👏", "BIG APPLAUSE", 0xFF075E54, 0xFF075E54),
            MobiGifItem("gif_popcorn", "🍿", "WATCHING NOW", 0xFF111B21, 0xFF111B21),
            MobiGifItem("gif_laughing", "🤣", "NONSTOP LAUGH", 0xFF075E54, 0xFF075E54),
            MobiGifItem("gif_love", "💖", "SENDING LOVE", 0xFF075E54, 0xFF075E54),
            MobiGifItem("gif_music", "🎵", "DANCE MODE", 0xFF075E54, 0xFF25D366),
        )

    /**
     * An unknown id falls back to the first GIF instead of failing, so a stale id like "gif_old"
     * shows as gif_vibe. first() cannot throw here because the list is fixed and never empty.
     */
    fun gifById(id: String): MobiGifItem = gifs.find { it.id == id } ?: gifs.first()
}
