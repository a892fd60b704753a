/*
 * Turns a profile's stored Base64 banner into a Compose bitmap, giving null when the field is null
 * or blank, the Base64 is malformed, or the bytes are not a decodable image.
 */
package com.example.ui.screens

import android.util.Base64
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.example.data.UserPublic

suspend fun decodeBannerBitmap(myProfile: UserPublic): ImageBitmap? =
    myProfile.bannerData?.takeIf { it.isNotBlank() }?.let { base64 ->
        try {
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (e: Exception) {
            null
        }
    }
