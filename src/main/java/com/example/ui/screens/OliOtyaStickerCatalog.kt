/*
 * Holds fixed in-memory lists of stickers, GIF entries and avatars that screens read directly. The
 * lists are built once, when the object is first used, and are never changed afterwards.
 */
package com.example.ui.screens

object OliOtyaStickerCatalog {

    /**
     * Twenty stickers in five packs of four, kept in pack order: Bird, Funny, Love, Uganda,
     * Business. Each pack has one "Trending", one "New" and two "Free" items. Group by the pack
     * string, not the id prefix: a filter must match "Uganda", since the ids start with "ug_".
     */
    val allStickers = listOf(
        RichStickerPackItem("bird_dance", "🦜", "Dancing Bird", "Bird", animated = true, storeTag = "Trending"),
        RichStickerPackItem("bird_dove", "🕊️", "Peace Dove", "Bird", animated = true, storeTag = "New"),
        RichStickerPackItem("bird_eagle", "🦅", "Crested Eagle", "Bird", animated = false, storeTag = "Free"),
        RichStickerPackItem("bird_owl", "🦉", "Night Owl", "Bird", animated = false, storeTag = "Free"),

        RichStickerPackItem("funny_rofl", "🤣", "Eeeh Haha!", "Funny", animated = true, storeTag = "Trending"),
        RichStickerPackItem("funny_cool", "😎", "Kampala Boss", "Funny", animated = false, storeTag = "Free"),
        RichStickerPackItem("funny_mindblown", "🤯", "No Way!", "Funny", animated = false, storeTag = "New"),
        RichStickerPackItem("funny_clown", "🥳", "Party Time", "Funny", animated = true, storeTag = "Free"),

        RichStickerPackItem("love_heart", "❤️", "Beating Heart", "Love", animated = true, storeTag = "Trending"),
        RichStickerPackItem("love_Spark", "💖", "Lots of Love", "Love", animated = true, storeTag = "Free"),
        RichStickerPackItem("love_hug", "🫂", "Big Hug", "Love", animated = false, storeTag = "New"),
        RichStickerPackItem("love_rose", "🌹", "Rose For You", "Love", animated = false, storeTag = "Free"),

        RichStickerPackItem("ug_flag", "🇺🇬", "Oli Otya!", "Uganda", animated = true, storeTag = "Trending"),
        RichStickerPackItem("ug_gyebale", "🙏", "Gyebale Ko", "Uganda", animated = false, storeTag = "Free"),
        RichStickerPackItem("ug_rolex", "🌯", "Rolex Ready!", "Uganda", animated = false, storeTag = "New"),
        RichStickerPackItem("ug_cranes", "⚽", "Go Cranes!", "Uganda", animated = true, storeTag = "Free"),

        RichStickerPackItem("biz_order", "📦", "Order Received", "Business", animated = false, storeTag = "Free"),
        RichStickerPackItem("biz_paid", "💳", "Payment Received", "Business", animated = true, storeTag = "Trending"),
        RichStickerPackItem("biz_shipped", "🚚", "On The Way", "Business", animated = false, storeTag = "Free"),
        RichStickerPackItem("biz_thanks", "🤝", "Thank You Boss", "Business", animated = false, storeTag = "New")
    )

    /**
     * Each pair maps an id to its display text. Unlike stickers, the emoji sits inside the text
     * rather than in its own field, so "gif_fire" shows "🔥 Straight Fire!" as a single string.
     */
    val gifs = listOf(
        "gif_celebrate" to "🎉 Celebrate!",
        "gif_clapping" to "👏 Well Done!",
        "gif_laughing" to "😂 LOL",
        "gif_thumbsup" to "👍 Approved!",
        "gif_dance" to "💃 Let's Dance!",
        "gif_fire" to "🔥 Straight Fire!"
    )

    /**
     * Uses the same id-to-text shape as gifs, with four entries whose ids all start with "av_".
     */
    val avatars = listOf(
        "av_king" to "👑 Royal Avatar",
        "av_dev" to "🧑🏾‍💻 Tech Builder",
        "av_music" to "🎧 DJ Beats",
        "av_biz" to "💼 Pro Hustler"
    )
}
