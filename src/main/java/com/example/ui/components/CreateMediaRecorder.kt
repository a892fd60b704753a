package com.example.ui.components

import android.content.Context
import android.media.MediaRecorder
import androidx.annotation.RequiresApi

// The context-bound MediaRecorder constructor is only available from API 31.
@RequiresApi(31)
fun createMediaRecorder(context: Context): MediaRecorder = MediaRecorder(context)
