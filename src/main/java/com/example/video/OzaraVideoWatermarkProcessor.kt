/*
 * Burns a branded badge into a video file using the Media3 Transformer. A canvas-drawn bitmap
 * holds a rounded frame, a logo glyph and two lines of text. That bitmap is wrapped in an overlay
 * whose size follows the video width and whose position switches corners every few seconds, based
 * on frame time. brandVideoFile builds and starts the export on the main looper, then suspends on
 * a CompletableDeferred until a listener callback or a setup failure settles it. The bitmap is
 * recycled only after that wait ends.
 */
package com.example.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.OverlaySettings
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import java.io.File

import kotlinx.coroutines.CompletableDeferred

/**
 * Video watermark processor using the Media3 Transformer with a bitmap overlay.
 */
object OzaraVideoWatermarkProcessor {

    /**
     * Both anchors use Media3's -1..1 frame coordinates, where y = 1 is the top. Example with the
     * default interval: 7.5 s → 7_500_000 / 3_000_000 = 2, 2 % 2 = 0, so top-left; 4 s → 1, so
     * bottom-right.
     */
    fun tiktokPlacementForTimeUs(
        presentationTimeUs: Long,
        intervalUs: Long = 3_000_000L,
    ): TikTokOverlayPlacement {
        // Negative timestamps clamp to zero, so they map to the top-left slot. The interval is
        // clamped to at least 500_000 µs, which also prevents division by zero.
        val safeUs = presentationTimeUs.coerceAtLeast(0L)
        // Alternate between the two corners every interval (at least 0.5 s)
        val index = (safeUs / intervalUs.coerceAtLeast(500_000L)) % 2L
        // The overlay's own corner anchor (±1, ±1) is pinned to a point just inside the matching
        // video corner, so the badge hugs that corner with a small inset.
        return if (index == 0L) {
            TikTokOverlayPlacement(
                corner = TikTokCorner.TOP_LEFT,
                bgX = -0.90f,
                bgY = 0.88f,
                overlayX = -1f,
                overlayY = 1f,
            )
        } else {
            TikTokOverlayPlacement(
                corner = TikTokCorner.BOTTOM_RIGHT,
                bgX = 0.90f,
                bgY = -0.88f,
                overlayX = 1f,
                overlayY = -1f,
            )
        }
    }

    /**
     * Draws a fixed-height badge whose width fits the longer of the two text lines, clamped to
     * 320..620 px.
     */
    fun createOfficialOzaraWatermarkBitmap(subtitle: String): Bitmap {
        // The subtitle is trimmed and cut to 28 characters; a blank result falls back to a default
        // string.
        val cleanSub = subtitle.trim().take(28).ifBlank { "brand.example" }

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 34f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            setShadowLayer(4f, 0f, 2f, Color.argb(200, 0, 0, 0))
        }

        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(37, 211, 102)
            textSize = 22f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            setShadowLayer(3f, 0f, 1.5f, Color.argb(200, 0, 0, 0))
        }

        val textWidth = maxOf(
            titlePaint.measureText("OZARA+"),
            subPaint.measureText(cleanSub),
        )

        val logoSize = 72f
        val pad = 18f
        val padV = 14f
        val margin = 14f
        // Example: with a textWidth of 200, 36 + 72 + 14 + 200 + 6 = 328 px. Very long text is
        // capped at 620 px, so the subtitle can be clipped on the right.
        val width = (pad * 2 + logoSize + margin + textWidth + 6f).toInt().coerceIn(320, 620)
        // 28 + 72 = 100, so the height is always 100 px.
        val height = (padV * 2 + logoSize).toInt().coerceAtLeast(100)

        // ARGB_8888 keeps an alpha channel, so the corners outside the rounded frame stay
        // transparent in the overlay.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT)

        // Background frame
        val bgRect = RectF(2f, 2f, width - 2f, height - 2f)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(182, 11, 20, 26)
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(175, 37, 211, 102)
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
        }
        canvas.drawRoundRect(bgRect, 24f, 24f, backgroundPaint)
        canvas.drawRoundRect(bgRect, 24f, 24f, borderPaint)

        // Logo badge
        val logoLeft = pad
        // The logo is centred vertically: (100 - 72) / 2 = 14 px from the top.
        val logoTop = (height - logoSize) / 2f
        val logoRect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)

        val logoBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(7, 94, 84)
            style = Paint.Style.FILL
        }
        val logoBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(37, 211, 102)
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        canvas.drawRoundRect(logoRect, logoSize * 0.26f, logoSize * 0.26f, logoBgPaint)
        canvas.drawRoundRect(logoRect, logoSize * 0.26f, logoSize * 0.26f, logoBorderPaint)

        // Logo geometric glyph
        val iconSize = logoSize * 0.76f
        val iconLeft = logoLeft + (logoSize - iconSize) / 2f
        val iconTop = logoTop + (logoSize - iconSize) / 2f

        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = iconSize * 0.125f
            strokeCap = Paint.Cap.BUTT
        }
        // The glyph geometry is given as fractions of iconSize, so it scales with logoSize.
        val arcRadius = iconSize * 0.305f
        val arcCenterX = iconLeft + iconSize * 0.475f
        val arcCenterY = iconTop + iconSize * 0.475f

        canvas.drawArc(
            RectF(
                arcCenterX - arcRadius,
                arcCenterY - arcRadius,
                arcCenterX + arcRadius,
                arcCenterY + arcRadius,
            ),
            92f,
            266f,
            false,
            arcPaint,
        )

        val plusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = iconSize * 0.100f
            strokeCap = Paint.Cap.ROUND
        }
        val plusCenterX = iconLeft + iconSize * 0.72f
        val plusCenterY = iconTop + iconSize * 0.72f
        val plusSize = iconSize * 0.145f
        canvas.drawLine(plusCenterX, plusCenterY - plusSize, plusCenterX, plusCenterY + plusSize, plusPaint)
        canvas.drawLine(plusCenterX - plusSize, plusCenterY, plusCenterX + plusSize, plusCenterY, plusPaint)

        // Text block
        val textX = logoLeft + logoSize + margin
        // The baselines sit 33 and 61 px below the logo top, which stacks the title above the
        // subtitle inside the 72 px logo band.
        canvas.drawText("OZARA+", textX, logoTop + 33f, titlePaint)
        canvas.drawText(cleanSub, textX, logoTop + 61f, subPaint)

        return bitmap
    }

    /**
     * Transcodes the incoming video file with a custom OverlayEffect bitmap overlay.
     * Returns false when the input is missing or empty, or when the export fails.
     */
    suspend fun brandVideoFile(
        context: Context,
        inputFile: File,
        outputFile: File,
        subtitle: String,
    ): Boolean {
        // A missing or zero-length input returns false without touching the output file.
        if (!inputFile.exists() || inputFile.length() <= 0L) return false

        val completion = CompletableDeferred<Boolean>()
        val mainHandler = Handler(Looper.getMainLooper())
        // Only read and written on the main looper.
        var activeTransformer: Transformer? = null

        // The bitmap is built on the caller's thread before posting; only Transformer setup runs
        // on the main looper.
        val watermarkBitmap = createOfficialOzaraWatermarkBitmap(subtitle)

        // Transformer is built and started on the main looper, and its listener callbacks arrive
        // there too. Any exception in this block settles the result as false instead of leaving
        // await hanging.
        mainHandler.post {
            try {
                outputFile.parentFile?.mkdirs()
                // Any stale output is removed first, so the size check in onCompleted only sees
                // the new export.
                if (outputFile.exists()) outputFile.delete()

                val bitmapOverlay = TikTokOzaraBitmapOverlay(watermarkBitmap)

                val overlayEffect = OverlayEffect(listOf(bitmapOverlay))
                val effects = Effects(
                    emptyList(), // audioProcessors
                    listOf(overlayEffect),
                )

                val mediaItem = MediaItem.fromUri(Uri.fromFile(inputFile))
                val editedMedia = EditedMediaItem.Builder(mediaItem)
                    .setEffects(effects)
                    .build()

                val transformer = Transformer.Builder(context.applicationContext)
                    .setLooper(Looper.getMainLooper())
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            if (!completion.isCompleted) {
                                // Completion alone is not taken as success: the output must exist
                                // and be larger than 1024 bytes.
                                completion.complete(outputFile.exists() && outputFile.length() > 1024L)
                            }
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            Log.w("OzaraWatermark", "TikTok logo video watermark export failed", exportException)
                            if (!completion.isCompleted) {
                                completion.complete(false)
                            }
                        }
                    })
                    .build()

                // Kick off asynchronous export session
                activeTransformer = transformer
                transformer.start(editedMedia, outputFile.absolutePath)
            } catch (t: Throwable) {
                Log.w("OzaraWatermark", "Transformer setup failed for video branding", t)
                if (!completion.isCompleted) {
                    completion.complete(false)
                }
            }
        }

        return try {
            completion.await()
        } finally {
            // The bitmap is recycled only after the export has reported a result or has been
            // cancelled on the main looper. runCatching keeps a recycle failure from replacing
            // the returned value.
            if (completion.complete(false)) {
                mainHandler.post {
                    runCatching { activeTransformer?.cancel() }
                    runCatching { if (outputFile.exists()) outputFile.delete() }
                    runCatching { if (!watermarkBitmap.isRecycled) watermarkBitmap.recycle() }
                }
            } else {
                runCatching { if (!watermarkBitmap.isRecycled) watermarkBitmap.recycle() }
            }
        }
    }

    /**
     * Bitmap overlay scaled to about 30% of the video width that alternates between corners.
     */
    class TikTokOzaraBitmapOverlay(
        @JvmField val bitmap: Bitmap,
        @JvmField val alphaScale: Float = 0.92f,
    ) : BitmapOverlay() {
        /**
         * The field is written in configure and read in getOverlaySettings, possibly on different
         * threads. Volatile makes the new value visible to the reader; 0.72 applies until
         * configure runs.
         */
        @Volatile
        @JvmField
        var computedScale = 0.72f

        /**
         * Example: a 1080 px wide video targets 324 px, and with a 328 px bitmap the scale is
         * about 0.99. A 320 px video targets 96 px, which is raised to 180 px, giving about 0.55.
         */
        override fun configure(videoSize: Size) {
            super.configure(videoSize)
            val vw = videoSize.width.coerceAtLeast(320)
            // The 180 px lower bound is always at most the bitmap width, because the bitmap is
            // never narrower than 320 px.
            val targetOverlayPx = (vw * 0.30f).coerceIn(180f, bitmap.width.toFloat())
            computedScale = (targetOverlayPx / bitmap.width.toFloat()).coerceIn(0.42f, 1.0f)
        }

        /**
         * The same bitmap is returned for every frame; only the placement changes over time.
         */
        override fun getBitmap(presentationTimeUs: Long): Bitmap {
            return bitmap
        }

        override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
            val placement = OzaraVideoWatermarkProcessor.tiktokPlacementForTimeUs(presentationTimeUs)
            return StaticOverlaySettings.Builder()
                .setAlphaScale(alphaScale)
                .setScale(computedScale, computedScale)
                .setBackgroundFrameAnchor(placement.bgX, placement.bgY)
                .setOverlayFrameAnchor(placement.overlayX, placement.overlayY)
                .build()
        }
    }
}
