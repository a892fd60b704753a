/*
 * Fixed channel groupings by country or genre, each with a display label; ALL is TvChannel's
 * default.
 */
package com.example.data

enum class TvCategory(val label: String) {
    ALL("All Channels"),
    UGANDA("Uganda"),
    KENYA("Kenya"),
    RWANDA("Rwanda"),
    TANZANIA("Tanzania"),
    NEWS_SPORTS("News & Sports"),
    ENTERTAINMENT("Entertainment"),
    KIDS_ANIME("Kids & Anime"),
    FAITH("Faith & Gospel")
}
