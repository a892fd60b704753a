/*
 * Turns a chat's stored Base64 banner string into a Compose ImageBitmap for display.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.example.data.ChatRoom

// Decodes the group's Base64 banner; null when missing, blank or undecodable
internal fun decodeBannerBitmap(chat: ChatRoom): ImageBitmap? =
    chat.bannerData?.takeIf { it.isNotBlank() }?.let { b64 ->
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into null.
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            // decodeByteArray returns null for bytes that are not a decodable image, so this also
            // yields null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }
