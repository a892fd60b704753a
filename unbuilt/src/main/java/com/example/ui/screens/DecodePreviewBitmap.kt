/*
 * Turns the stored Base64 image string into a Compose ImageBitmap for the preview and maps decode
 * errors to null.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes the Base64 image payload into a preview bitmap; null when missing or undecodable. */
internal fun decodePreviewBitmap(mediaB64: MutableState<String?>): ImageBitmap? =
    mediaB64.value?.let { b64 ->
        try {
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            // decodeByteArray returns null for bytes that aren't a supported image, so the safe
            // call also yields null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (e: Exception) {
            null
        }
    }
