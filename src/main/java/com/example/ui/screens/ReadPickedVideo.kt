/*
 * Passes a local video file to DeviceVaultManager's picked-video reader by wrapping it as a file
 * Uri.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.storage.DeviceVaultManager

import java.io.File

internal fun readPickedVideo(context: Context, finalFile: File) =
    DeviceVaultManager.readPickedVideoStatus(context, Uri.fromFile(finalFile))
