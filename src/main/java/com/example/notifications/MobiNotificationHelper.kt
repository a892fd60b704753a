/*
 * Builds and posts every notification the app shows, all on one high-importance channel, and draws
 * the bitmaps used as their large icons. Each show method runs in the same order: ensureChannel
 * makes sure the channel exists, most of them then call vibratePulse, hasNotificationPermission
 * decides whether to go on, and a tap PendingIntent is built for MainActivity with an extra that
 * names the screen to open. Notification ids are hash codes of a type prefix joined to an entity
 * id, so posting again for the same chat, request, status, movie or call replaces the earlier
 * notification. The cancel method works out the same hash to remove one. Posting swallows
 * SecurityException, so callers get no sign of failure.
 */
package com.example.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.R

/**
 * Holds no mutable state. Every method takes a Context and works only through system services and
 * resources, so calls need no set-up order beyond what each method does itself.
 */
object MobiNotificationHelper {

    /**
     * Id of the only channel any notification here uses. Android fixes a channel's importance,
     * sound and vibration once it is created, so edits to those settings in ensureChannel only
     * reach devices that have not yet created a channel with this id.
     */
    const val CHANNEL_ID = "mobichat_messages_v3"
    /**
     * Result key under which RemoteInput stores the typed reply text. Whatever reads the reply
     * from the broadcast must use this same key.
     */
    const val KEY_TEXT_REPLY = "key_mobichat_reply"
    /**
     * Carries a chat id. It is set on tap intents for message, cinema status and cinema movie
     * notifications, and on the direct-reply broadcast.
     */
    const val EXTRA_OPEN_CHAT_ID = "open_chat_id"
    /**
     * Boolean extra. When it is true, tapping opens the chat requests list rather than any one
     * request.
     */
    const val EXTRA_OPEN_REQUESTS = "open_chat_requests"
    /**
     * Boolean extra used by the cinema application notification to open its request list.
     */
    const val EXTRA_OPEN_CINEMA_REQUESTS = "open_cinema_requests"
    /**
     * Declared for the dashboard screen. No method in this object sets it.
     */
    const val EXTRA_OPEN_CINEMA_DASHBOARD_CHAT_ID = "open_cinema_dashboard_chat_id"
    /**
     * Despite its name, showNewStatusNotification puts the author's user id in this extra, not the
     * status id.
     */
    const val EXTRA_OPEN_STATUS_ID = "open_status_id"

    /**
     * Sent with the reply broadcast so the receiver knows the message notification id, which is
     * chatId.hashCode(), without computing it again.
     */
    const val EXTRA_NOTIFICATION_ID = "notification_id"

    /**
     * Accent colours for notification tints and avatar rings. toInt() turns the ARGB Long literal
     * into the signed Int that Android colour APIs expect.
     */
    private const val BRAND_CYAN = 0xFF0E5A2E.toInt()
    private const val BRAND_GREEN = 0xFF6BBE45.toInt()

    /**
     * Idempotent, and called before every post. It creates the channel at most once. Below Android
     * 8.0 it does nothing, because channels do not exist there and each notification's own
     * priority, sound and vibration apply instead.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the service is missing or cannot be cast, it returns quietly and the caller still
            // goes on to try posting.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Create the channel only if it doesn't exist yet
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                // These settings take effect only when the channel is first created. A channel
                // that already exists keeps its settings, including any changes the user made.
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "OZARA+ Messages & Calls",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "High priority messages, voice & video calls, groups, and system alerts"
                    enableVibration(true)
                    // Times are in milliseconds: wait 0, buzz 260, pause 140, buzz 260.
                    vibrationPattern = longArrayOf(0, 260, 140, 260)
                    enableLights(true)
                    lightColor = BRAND_GREEN
                    // Public lockscreen visibility shows the full content on a locked screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setSound(soundUri, audioAttrs)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * The runtime POST_NOTIFICATIONS permission exists from API 33. Earlier versions grant posting
     * at install time, so the method returns true for them.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /** Short vibration pulse when a new notification arrives (messages, calls, requests, statuses, groups). */
    fun vibratePulse(context: Context, pattern: LongArray = longArrayOf(0, 180, 90, 180)) {
        // Any exception from looking up the vibrator or playing the effect is swallowed, so a
        // failed vibration never stops the notification that follows.
        try {
            // From API 31 the vibrator is reached through VibratorManager. A repeat index of -1
            // plays the waveform once instead of looping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(
                    VibrationEffect.createWaveform(pattern, -1)
                )
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // API 26 to 30 play a VibrationEffect on the older Vibrator service. Earlier
                // versions pass the raw pattern array to the deprecated overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(pattern, -1)
                }
            }
        } catch (_: Exception) {
        }
    }

    /** Circular crop of profile photo for large_icon in notifications. */
    fun circularAvatarBitmap(avatarDataB64: String?): Bitmap? {
        // Null or blank input returns null, which lets callers fall through with ?: to another
        // icon.
        if (avatarDataB64.isNullOrBlank()) return null
        return try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below and turned
            // into null.
            val bytes = Base64.decode(avatarDataB64, Base64.NO_WRAP)
            // Bytes that do not decode to an image give null here rather than an exception.
            val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // The output is always a 144 by 144 pixel square, whatever the source size.
            val size = 144
            val scaled = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(scaled)
            // Centre-crop scale: the larger ratio makes the shorter side fill 144. Example: a 288
            // by 576 source gives max(0.5, 0.25) = 0.5, so it is drawn at 144 by 288.
            val scale = maxOf(size.toFloat() / source.width, size.toFloat() / source.height)
            val matrix = Matrix().apply { setScale(scale, scale) }
            // Centres the scaled image. In the example the offsets are 0 and (144 - 288) / 2 =
            // -72, so 72 pixels are cut from the top and from the bottom.
            matrix.postTranslate(
                (size - source.width * scale) / 2f,
                (size - source.height * scale) / 2f
            )
            val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shader.setLocalMatrix(matrix)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setShader(shader) }
            // A radius of 69 (72 - 3) lets the 4-pixel ring, drawn on the same radius, span 67 to
            // 71 and stay inside the 72-pixel half-width.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3f, paint)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 4f
                color = BRAND_GREEN
            }
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3f, ring)
            // The source is recycled only after both circles are drawn, because the shader reads
            // it during drawCircle. The returned bitmap has its own pixels.
            source.recycle()
            scaled
        } catch (_: Exception) {
            null
        }
    }

    /** Colorful fallback avatar with group/user initial when no profile photo. */
    private fun groupLargeIconBitmap(groupName: String, groupColorHex: String?): Bitmap? {
        return try {
            val size = 144
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // parseColor throws on a string it cannot parse. A null, blank or invalid hex string
            // all lead to the same fixed fill colour.
            val bg = try {
                groupColorHex?.takeIf { it.isNotBlank() }?.let { Color.parseColor(it) } ?: 0xFF00A884.toInt()
            } catch (_: Exception) {
                0xFF00A884.toInt()
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 6f
                color = BRAND_GREEN
            }
            // A radius of 68 with a 6-pixel stroke spans 65 to 71, so the ring is painted over the
            // edge of the filled disc.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4f, ring)
            // Uses the first character of the trimmed name in upper case, or "G" when the name is
            // empty or only spaces. Example: "  team" gives "T".
            val initial = groupName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "G"
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 62f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // Centres the text vertically. ascent is negative, so subtracting the average of
            // descent and ascent moves the baseline down until the middle of the glyph sits at the
            // centre.
            val y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial, size / 2f, y, textPaint)
            bmp
        } catch (_: Exception) {
            null
        }
    }

    /** Personalized greeting: "Hi Name, ..." */
    private fun hiPrefix(recipientName: String?): String {
        // Trims the name, then keeps at most 32 characters. A null, empty or whitespace-only name
        // becomes "User". Example: "  Ann " gives "Hi Ann, ".
        val name = recipientName?.trim()?.take(32)?.ifEmpty { "User" } ?: "User"
        return "Hi $name, "
    }

    /**
     * The lint permission warning is suppressed because hasNotificationPermission checks at
     * runtime and notify's SecurityException is caught.
     */
    @SuppressLint("MissingPermission")
    fun showIncomingMessageNotification(
        context: Context,
        chatId: String,
        senderName: String,
        previewText: String,
        unreadCount: Int,
        isGroup: Boolean = false,
        groupTitle: String = "",
        groupColorHex: String? = null,
        recipientName: String? = null,
        senderAvatarData: String? = null
    ) {
        ensureChannel(context)
        // Vibration runs before the permission check, so the device buzzes even when posting is
        // then skipped.
        vibratePulse(context)
        if (!hasNotificationPermission(context)) return

        // There is one notification per chat. Each new message for the same chatId replaces the
        // previous one.
        val notificationId = chatId.hashCode()

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_CHAT_ID, chatId)
        }
        // Using the notification id as the request code gives each chat its own PendingIntent.
        // With FLAG_UPDATE_CURRENT, posting again for the same chat updates the extras already
        // stored.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The input label names the group when it has a non-blank title, and the sender otherwise.
        val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
            .setLabel("Reply to ${if (isGroup && groupTitle.isNotBlank()) groupTitle else senderName}...")
            .build()

        val replyIntent = Intent(context, MobiNotificationActionReceiver::class.java).apply {
            // The receiver tells direct replies apart by this action string, so the two must match
            // exactly.
            action = MobiNotificationActionReceiver.ACTION_DIRECT_REPLY
            putExtra(EXTRA_OPEN_CHAT_ID, chatId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
        // The reply intent uses its own request code so it does not share a slot with the content
        // intent. On API 31 and later, FLAG_MUTABLE lets the system add the RemoteInput result to
        // the intent.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            "reply_$chatId".hashCode(),
            replyIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Icon 0 means the action has no icon. setAllowGeneratedReplies lets the system offer
        // suggested replies.
        val replyAction = NotificationCompat.Action.Builder(
            0,
            "Reply",
            replyPendingIntent
        ).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build()

        // Example with group "Team", sender "Ana": 3 unread gives "Team (3 unread)", and 1 unread
        // gives "Team • Ana". A one-to-one chat with 3 unread gives "Ana (3 unread)".
        val title = when {
            isGroup && groupTitle.isNotBlank() && unreadCount > 1 -> "$groupTitle ($unreadCount unread)"
            isGroup && groupTitle.isNotBlank() -> "$groupTitle • $senderName"
            unreadCount > 1 -> "$senderName ($unreadCount unread)"
            else -> senderName
        }

        val rawBody = previewText
        // In group chats the sender's name goes first unless senderName already contains the group
        // title. Example: recipient "Bo", sender "Ana", text "hi" gives "Hi Bo, Ana: hi".
        val body = if (isGroup && groupTitle.isNotBlank() && !senderName.contains(groupTitle)) {
            "${hiPrefix(recipientName)}$senderName: $rawBody"
        } else {
            "${hiPrefix(recipientName)}$rawBody"
        }
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // setPriority, setDefaults, setSound and setVibrate take effect only before Android 8.0.
        // On newer versions the channel's settings decide.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_GREEN)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSound(defaultSound)
            .setVibrate(longArrayOf(0, 260, 140, 260))
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .addAction(replyAction)
            .setNumber(unreadCount.coerceAtLeast(1))

        // Order of choice for the icon: the sender's photo first. For groups, the next choice is
        // an initial avatar made from the group title, or the sender's name when the title is
        // blank. Otherwise the app logo is used.
        val largeIcon = circularAvatarBitmap(senderAvatarData)
            ?: if (isGroup) {
                groupLargeIconBitmap(groupTitle.ifBlank { senderName }, groupColorHex)
            } else {
                brandLargeIcon(context)
            }
        // If every source gives null, the notification is posted without a large icon.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        try {
            // A SecurityException, for example when permission is revoked between the check and
            // the post, is swallowed and the notification is silently dropped.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    /**
     * Returns null when decoding fails. Callers then skip setLargeIcon.
     */
    private fun brandLargeIcon(context: Context): Bitmap? {
        return try {
            BitmapFactory.decodeResource(context.resources, R.drawable.img_oli_otya_logo)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses the fixed id 8801 as both the request code and the notification id, so a second welcome
     * replaces the first. This method plays no vibration pulse.
     */
    @SuppressLint("MissingPermission")
    fun showWelcomeNotification(context: Context, userName: String, userAvatarData: String? = null) {
        ensureChannel(context)
        if (!hasNotificationPermission(context)) return

        // No extras are added, so a tap simply brings MainActivity to the front.
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            8801,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank name becomes "User". Unlike hiPrefix, this keeps the whole trimmed name without
        // a 32-character limit.
        val name = userName.trim().ifBlank { "User" }
        val body = "Hi $name, welcome to OZARA+! Your chats, voice & video calls, and Watch TV are ready."

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_GREEN)
            .setContentTitle("Welcome to OZARA+")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Prefer the user's avatar, fall back to the app logo
        val largeIcon = circularAvatarBitmap(userAvatarData) ?: brandLargeIcon(context)
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        try {
            NotificationManagerCompat.from(context).notify(8801, builder.build())
        } catch (_: SecurityException) { }
    }

    @SuppressLint("MissingPermission")
    fun showChatRequestNotification(
        context: Context,
        recipientName: String?,
        requestId: String,
        requesterName: String,
        requesterUsername: String,
        requesterAvatarData: String? = null
    ) {
        ensureChannel(context)
        vibratePulse(context)
        if (!hasNotificationPermission(context)) return

        // The prefix makes the hashed string differ from a chat id with the same text. Each
        // request gets its own notification.
        val notificationId = "chat_req_$requestId".hashCode()

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_REQUESTS, true)
        }
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The "@~" before the username is literal text in the body.
        val rawBody = "$requesterName (@~$requesterUsername) sent a request to chat with you. Tap to Approve or Decline."
        val body = "${hiPrefix(recipientName)}$rawBody"

        // The Review action reuses the content PendingIntent, so it does exactly what tapping the
        // notification does.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_CYAN)
            .setContentTitle("Chat Request from $requesterName")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .addAction(0, "Review", contentPendingIntent)

        val largeIcon = circularAvatarBitmap(requesterAvatarData) ?: brandLargeIcon(context)
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    @SuppressLint("MissingPermission")
    fun showNewStatusNotification(
        context: Context,
        recipientName: String?,
        statusId: String,
        authorUserId: String,
        authorName: String,
        caption: String,
        authorAvatarData: String? = null
    ) {
        ensureChannel(context)
        vibratePulse(context)
        if (!hasNotificationPermission(context)) return

        // There is one notification per status id. Reposting the same status replaces it.
        val notificationId = "status_$statusId".hashCode()

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The status extra is given the author's user id, not statusId.
            putExtra(EXTRA_OPEN_STATUS_ID, authorUserId)
        }
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank caption is replaced with a fixed phrase. Example: author "Ana", empty caption
        // gives "Ana posted a new Status: "shared a new Status update"".
        val captionPreview = caption.trim().ifBlank { "shared a new Status update" }
        val rawBody = "$authorName posted a new Status: \"$captionPreview\""
        val body = "${hiPrefix(recipientName)}$rawBody"

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_GREEN)
            .setContentTitle("New Status • $authorName")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .addAction(0, "View Status", contentPendingIntent)

        val largeIcon = circularAvatarBitmap(authorAvatarData) ?: brandLargeIcon(context)
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    /**
     * The caller chooses the id, so reusing an id replaces the earlier broadcast. Only the app
     * logo is used as the large icon.
     */
    @SuppressLint("MissingPermission")
    fun showBroadcastNotification(
        context: Context,
        notificationId: Int,
        title: String,
        messageBody: String,
        recipientName: String? = null
    ) {
        ensureChannel(context)
        // Uses a 350 ms pulse instead of the 180 ms default. The notification's own vibrate
        // pattern below is also longer than the one for messages.
        vibratePulse(context, longArrayOf(0, 350, 150, 350))
        if (!hasNotificationPermission(context)) return

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val body = "${hiPrefix(recipientName)}$messageBody"
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_GREEN)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSound(defaultSound)
            .setVibrate(longArrayOf(0, 400, 200, 400))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val largeIcon = brandLargeIcon(context)
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    @SuppressLint("MissingPermission")
    fun showCinemaApplicationNotification(
        context: Context,
        applicationId: String,
        applicantName: String,
        groupName: String
    ) {
        ensureChannel(context)
        vibratePulse(context)
        if (!hasNotificationPermission(context)) return

        // Must match the id formula in cancelCinemaApplicationNotification, which removes this
        // notification by computing the same hash.
        val notificationId = "cin_app_$applicationId".hashCode()

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_CINEMA_REQUESTS, true)
        }
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Unlike the message and request notifications, this body has no "Hi" greeting.
        val body = "$applicantName applied for $groupName Cinema. Tap to Approve or Reject."

        // With setOnlyAlertOnce, posting again for the same application id updates the
        // notification without sounding again.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_GREEN)
            .setContentTitle("New Movie Group Request • $applicantName")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .addAction(0, "Review", contentPendingIntent)

        val largeIcon = brandLargeIcon(context)
        if (largeIcon != null) builder.setLargeIcon(largeIcon)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    fun cancelCinemaApplicationNotification(context: Context, applicationId: String) {
        try {
            // If the "cin_app_" prefix changes, it must change here and in
            // showCinemaApplicationNotification together, or the cancel will miss.
            val id = "cin_app_$applicationId".hashCode()
            NotificationManagerCompat.from(context).cancel(id)
        } catch (_: Exception) { }
    }

    @SuppressLint("MissingPermission")
    fun showCinemaStatusNotification(context: Context, groupId: String, groupName: String, approved: Boolean, reason: String = "") {
        ensureChannel(context)
        if (!hasNotificationPermission(context)) return

        // Keyed by group, so a later decision for the same group replaces the earlier one.
        val notificationId = "cin_stat_$groupId".hashCode()
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Open the group chat when the notification is tapped
            putExtra(EXTRA_OPEN_CHAT_ID, groupId)
        }
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (approved) "Approved Movie Group • $groupName" else "Movie Group Update • $groupName"
        // A rejection adds the reason only when it is not blank. Example: reason "spam" gives
        // "...not approved. Reason: spam".
        val body = if (approved) {
            "Your group $groupName is approved for free movies! Add Google Drive movies anytime."
        } else {
            "Your movie group request was not approved." + (if (reason.isNotBlank()) " Reason: $reason" else "")
        }

        // PRIORITY_DEFAULT only affects devices before Android 8.0. Newer ones use the high
        // importance of the shared channel. This method plays no vibration pulse.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(if (approved) BRAND_GREEN else 0xFFEF4444.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)

        val largeIcon = brandLargeIcon(context)
        if (largeIcon != null) builder.setLargeIcon(largeIcon)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    @SuppressLint("MissingPermission")
    fun showNewCinemaMovieNotification(context: Context, groupId: String, groupName: String, movieId: String, movieTitle: String) {
        ensureChannel(context)
        if (!hasNotificationPermission(context)) return

        // Keyed by movie id, so each movie gets its own notification even when several point to
        // the same group chat.
        val notificationId = "cin_mov_$movieId".hashCode()
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Open the group chat when the notification is tapped
            putExtra(EXTRA_OPEN_CHAT_ID, groupId)
        }
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = "OLI OTYA • $groupName"
        val body = "Free movie in $groupName: $movieTitle - Tap to Watch"

        // The Watch action shares the tap PendingIntent, so both open the group chat named by
        // groupId.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(BRAND_GREEN)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .addAction(0, "Watch", pendingIntent)

        val largeIcon = brandLargeIcon(context)
        if (largeIcon != null) builder.setLargeIcon(largeIcon)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (_: SecurityException) { }
    }

    /** Payment alerts are not posted; this is a no-op. */
    fun showPaymentNotification(
        context: Context,
        paymentId: String,
        groupId: String,
        title: String,
        body: String,
        openDashboard: Boolean
    ) {
    }

    /** Removes all notifications this app has posted. */
    fun clearAllDeliveredNotifications(context: Context) {
        try {
            // Any exception is swallowed, and nothing is reported to the caller.
            NotificationManagerCompat.from(context).cancelAll()
        } catch (_: Exception) { }
    }

    @SuppressLint("MissingPermission")
    fun showMissedCallNotification(
        context: Context,
        peerName: String,
        isVideo: Boolean,
        callId: String
    ) {
        ensureChannel(context)
        // Uses a shorter 220 ms pulse than broadcasts. It also runs before the permission check.
        vibratePulse(context, longArrayOf(0, 220, 100, 220))
        if (!hasNotificationPermission(context)) return

        // There is one notification per call id. The prefix keeps the hashed string apart from the
        // other notification kinds.
        val notif = "missed_call_$callId".hashCode()
        // No extras are added, so a tap only brings MainActivity to the front.
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            context,
            notif,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val kind = if (isVideo) "Missed video call" else "Missed voice call"
        // This notification uses plain single-line text with no BigTextStyle, no large icon and no
        // setDefaults.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(0xFFEF4444.toInt())
            .setContentTitle("OZARA+ • $kind")
            .setContentText("$kind from $peerName. Tap to call back.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
        try {
            NotificationManagerCompat.from(context).notify(notif, builder.build())
        } catch (_: SecurityException) { }
    }
}
