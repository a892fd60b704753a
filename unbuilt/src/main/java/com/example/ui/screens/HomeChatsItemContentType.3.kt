package com.example.ui.screens

// Content type for the contacts list items: none.
private val HomeChatsItemContent: (Any?) -> Any? = { null }
