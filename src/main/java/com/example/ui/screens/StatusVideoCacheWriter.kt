/*
 * Suspend block that writes the status's base64 video to the cache under its status id through
 * DeviceVaultManager, and returns whatever that call returns.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.StatusUpdate
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.CoroutineScope

internal class StatusVideoCacheWriter(
    private val context: Context,
    private val status: StatusUpdate
) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        return DeviceVaultManager.writeBase64VideoToCache(context, status.id, status.videoData)
    }
}
