/*
 * Supported languages, each with an uppercase two-letter code, an English label and its
 * own-language name.
 */
package com.example.data

enum class AppLanguage(val code: String, val label: String, val nativeName: String) {
    EN("EN", "English", "English"),
    FR("FR", "French", "Français"),
    ES("ES", "Spanish", "Español"),
    SW("SW", "Swahili", "Kiswahili"),
    PT("PT", "Portuguese", "Português")
}
