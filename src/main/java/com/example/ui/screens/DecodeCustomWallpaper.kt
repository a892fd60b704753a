/*
 * Loads a saved wallpaper file as a bitmap whose longest side stays near 1440 px. It returns null
 * for a missing file or any decoding exception.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

fun decodeCustomWallpaper(customWallpaperPath: String): Bitmap? {
    return try {
        val file = File(customWallpaperPath)
        if (!file.exists()) {
            null
        } else {
            // This first pass only reads the image size into opts and builds no pixels, so the
            // sample size can be picked before the real decode.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            val maxDim = maxOf(opts.outWidth, opts.outHeight)
            // Halve the sample size until the longest side fits within 1440 px
            var sample = 1
            // The sample size grows in powers of two with integer division, for example 4000 px
            // gives 4000 > 1440, then 2000 > 1440, then 1000, so the sample size is 4.
            while (maxDim / sample > 1440) sample *= 2
            val loadOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeFile(file.absolutePath, loadOpts)
        }
    } catch (_: Exception) {
        null
    }
}
