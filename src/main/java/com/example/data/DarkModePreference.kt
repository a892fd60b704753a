/*
 * The three theme choices: light, dark, or follow the system.
 */
package com.example.data

enum class DarkModePreference {
    LIGHT, DARK, SYSTEM
}
