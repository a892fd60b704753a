package com.example.ui.screens

import android.content.Context

import com.example.video.OzaraVideoWatermarkProcessor

import java.io.File

/** Writes a watermarked copy of the recorded video, branded with the handle, to brandedOut. */
internal suspend fun brandRecordedVideo(
    context: Context,
    rawFile: File,
    brandedOut: File,
    handle: String
) = OzaraVideoWatermarkProcessor.brandVideoFile(context, rawFile, brandedOut, handle)
