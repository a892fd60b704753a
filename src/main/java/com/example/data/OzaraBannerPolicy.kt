/*
 * Screens banner text and link against a fixed, case-insensitive keyword list.
 */
package com.example.data

import java.util.Locale

object OzaraBannerPolicy {
    private val blockedKeywords = listOf(
        "bet", "betting", "casino", "gambl", "1xbet", "betpawa", "sportpesa", "fortebet", "odibets",
        "porn", "xxx", "adult", "nsfw", "nude", "escort", "onlyfans",
        "sex",
        "alcohol", "beer", "whiskey", "vodka", "gin", "wine", "liquor", "bar ", "waragi",
    )

    // Short keywords that also sit inside ordinary words (better, between, login, engine, original)
    // count only as whole words, a plural included.
    private val wholeWordPatterns = listOf("bet", "gin").associateWith { Regex("(?<![a-z0-9])${it}s?(?![a-z0-9])") }

    // A banner is rejected if any keyword appears as a substring of its combined text, a short one
    // above only as a whole word.
    fun isAllowed(title: String, subtitle: String, sponsorName: String, linkUrl: String): Boolean {
        // Fields are joined with spaces, so the title "Sports Bar" gives "sports bar " and matches
        // the "bar " keyword.
        val text = "$title $subtitle $sponsorName $linkUrl".lowercase(Locale.ROOT)
        return blockedKeywords.none { key -> wholeWordPatterns[key]?.containsMatchIn(text) ?: text.contains(key) }
    }
}
