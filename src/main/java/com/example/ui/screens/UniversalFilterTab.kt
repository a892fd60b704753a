package com.example.ui.screens

/** The universal room's filter chips. */
enum class UniversalFilterTab { ALL, PHOTOS, VOICE, FILES, LINKS, MINE }
