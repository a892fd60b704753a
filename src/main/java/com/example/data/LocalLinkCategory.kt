/*
 * Fixed set of link categories, each carrying a human-readable label string.
 */
package com.example.data

enum class LocalLinkCategory(val label: String) {
    ALL("All"),
    WEB("Web"),
    TV_STREAM("TV Stream"),
    WALLPAPER("Wallpaper"),
    APK_UPDATE("Update APK")
}
