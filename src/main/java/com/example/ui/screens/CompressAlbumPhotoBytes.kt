/*
 * Delegates album photo compression for a URI to DeviceVaultManager and passes its nullable result
 * through.
 */
package com.example.ui.screens

internal suspend fun compressAlbumPhotoBytes(
    context: android.content.Context,
    uri: android.net.Uri
): ByteArray? =
    com.example.storage.DeviceVaultManager.compressHighQualityPhotoBytes(context, uri)
