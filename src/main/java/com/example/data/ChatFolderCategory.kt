/*
 * Lists the chat folder filters, each with a stable key string and a display label.
 */
package com.example.data

enum class ChatFolderCategory(val key: String, val label: String) {
    ALL("ALL", "All"),
    PERSONAL("PERSONAL", "Personal"),
    BUSINESS("BUSINESS", "Business"),
    FAMILY("FAMILY", "Family"),
    GROUPS("GROUPS", "Groups")
}
