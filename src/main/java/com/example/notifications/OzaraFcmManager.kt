/*
 * Keeps a single StateFlow snapshot of Firebase Cloud Messaging diagnostics (token, topics,
 * notification channels, received messages, event log and sync status) and mirrors most of it to
 * SharedPreferences. ensureLoaded restores the persisted fields once per process. Each mutator
 * then copies the current state, publishes the copy and writes it back through persistSnapshot,
 * and usually also calls appendEvent, which does the same for the log. Token and topic calls run
 * on the IO dispatcher and report their outcome both as a Result and as a log line.
 * inspectEnvironment fills the non-persisted fields from Firebase options, Play services package
 * info and the system notification channels.
 */
package com.example.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.example.R
import com.example.data.MobiChatRepository
import com.example.data.syncFcmDeviceToken
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * FCM diagnostics for OZARA+: token, topics, notification channels and a persisted log of
 * received messages and events.
 */
object OzaraFcmManager {
    private const val TAG = "OzaraFcmManager"

    /**
     * ensureLoaded reads only these preference file and key names, so renaming any of them leaves
     * earlier stored data unread.
     */
    private const val PREFS_NAME = "ozara_fcm_store_v1"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_TOKEN_TIME = "fcm_token_time"
    private const val KEY_TOPICS = "fcm_topics_json"
    private const val KEY_MESSAGES = "fcm_messages_json"
    private const val KEY_EVENTS = "fcm_events_json"
    private const val KEY_SYNC_STATUS = "fcm_sync_status"

    /**
     * Volatile so that the unlocked check in ensureLoaded sees the true written inside the
     * synchronized block by another thread.
     */
    @Volatile
    private var loaded = false

    /**
     * Accepts 1 to 900 characters from letters, digits, hyphen, underscore, period, tilde and
     * percent, and the anchors require the whole string to match. For example, "news_eu" passes
     * and "news eu" fails because of the space.
     */
    private val TOPIC_REGEX = Regex("^[a-zA-Z0-9\\-_.~%]{1,900}$")

    /**
     * Every update replaces the whole value with a copy of the previous one, so collectors always
     * receive complete snapshots and never a partly changed object.
     */
    private val _state = MutableStateFlow(OzaraFcmInfoState())
    val state: StateFlow<OzaraFcmInfoState> = _state.asStateFlow()

    /**
     * Double-checked locking: the first caller restores the persisted fields, and later calls
     * return at the first check. Fields that are never persisted, such as projectId or channels,
     * keep their defaults until inspectEnvironment runs.
     */
    private fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val appCtx = context.applicationContext
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // A missing token becomes the empty string, and a stored time of 0 means no token has
            // been recorded.
            val tok = prefs.getString(KEY_TOKEN, "")?.trim().orEmpty()
            val ts = prefs.getLong(KEY_TOKEN_TIME, 0L)
            val sync = prefs.getString(KEY_SYNC_STATUS, "Not synced yet").orEmpty()

            // Without a stored value, or when the stored JSON cannot be parsed, the two default
            // topics are used. Entries are trimmed and blanks dropped, so a stored [" a ", ""]
            // loads as ["a"].
            val topics = runCatching {
                val arr = JSONArray(prefs.getString(KEY_TOPICS, null) ?: "[\"ozara_all\",\"ozara_updates\"]")
                val out = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i).trim()
                    if (s.isNotBlank()) out.add(s)
                }
                out
            }.getOrDefault(listOf("ozara_all", "ozara_updates"))

            // Entries that are not objects are skipped, and missing fields fall back to empty
            // strings or 0 through the opt* getters. If the whole array fails to parse, the
            // history starts empty.
            val messages = runCatching {
                val arr = JSONArray(prefs.getString(KEY_MESSAGES, null) ?: "[]")
                val out = mutableListOf<OzaraFcmMessageLog>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val dataMap = mutableMapOf<String, String>()
                    val dataObj = o.optJSONObject("dataPayload")
                    // Payload values are read back with optString, so every value comes back as a
                    // string whatever type was stored.
                    dataObj?.keys()?.let { keys ->
                        while (keys.hasNext()) {
                            val k = keys.next()
                            dataMap[k] = dataObj.optString(k)
                        }
                    }
                    out.add(
                        OzaraFcmMessageLog(
                            id = o.optString("id"),
                            messageId = o.optString("messageId"),
                            from = o.optString("from"),
                            to = o.optString("to"),
                            collapseKey = o.optString("collapseKey"),
                            messageType = o.optString("messageType"),
                            sentTimeMs = o.optLong("sentTimeMs", 0L),
                            ttlSeconds = o.optInt("ttlSeconds", 0),
                            originalPriority = o.optString("originalPriority"),
                            priority = o.optString("priority"),
                            title = o.optString("title"),
                            body = o.optString("body"),
                            imageUrl = o.optString("imageUrl"),
                            channelId = o.optString("channelId"),
                            sound = o.optString("sound"),
                            tag = o.optString("tag"),
                            dataPayload = dataMap,
                            receivedAtMs = o.optLong("receivedAtMs", 0L),
                        ),
                    )
                }
                out
            }.getOrDefault(emptyList())

            val events = runCatching {
                val arr = JSONArray(prefs.getString(KEY_EVENTS, null) ?: "[]")
                val out = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i).trim()
                    if (s.isNotBlank()) out.add(s)
                }
                out
            }.getOrDefault(emptyList())

            // Copying from the current value keeps any fields set before loading, such as
            // environment data from an earlier inspectEnvironment call.
            val current = _state.value
            _state.value = current.copy(
                token = tok,
                tokenUpdatedAtMs = ts,
                subscribedTopics = topics,
                receivedMessages = messages,
                eventLog = events,
                firestoreSyncStatus = sync,
            )
            // The flag is set last and inside the lock, so another thread skips loading only after
            // the restored state is published.
            loaded = true
        }
    }

    /** Checks a topic name against the pattern FCM allows for topics. */
    fun isValidTopicName(topic: String): Boolean = topic.trim().matches(TOPIC_REGEX)

    /** Formats an FCM priority code as a label. */
    fun formatPriorityLabel(priority: Int): String {
        // Only the two RemoteMessage priority constants get names. Any other code, for example 0,
        // yields "UNKNOWN (0)".
        return when (priority) {
            RemoteMessage.PRIORITY_HIGH -> "HIGH (1)"
            RemoteMessage.PRIORITY_NORMAL -> "NORMAL (2)"
            else -> "UNKNOWN ($priority)"
        }
    }

    /** Formats importance levels 0-4. */
    fun formatImportanceLabel(importance: Int): String {
        // Values outside the five named constants, for example 5, fall through to "LEVEL (5)".
        return when (importance) {
            NotificationManager.IMPORTANCE_NONE -> "BLOCKED (0)"
            NotificationManager.IMPORTANCE_MIN -> "MIN (Collapsed)"
            NotificationManager.IMPORTANCE_LOW -> "LOW (Silent)"
            NotificationManager.IMPORTANCE_DEFAULT -> "DEFAULT (Sound)"
            NotificationManager.IMPORTANCE_HIGH -> "HIGH (Pop-up + Sound)"
            else -> "LEVEL ($importance)"
        }
    }

    /** Builds a sample FCM HTTP v1 send request for the current project and token. */
    fun buildFcmHttpV1SampleJson(state: OzaraFcmInfoState): String {
        // A blank project id or token is replaced by a placeholder, so the template is always
        // complete. The method only builds text and sends nothing.
        val projectId = state.projectId.ifBlank { "<firebase-project-id>" }
        val deviceToken = state.token.ifBlank { "<fcm-registration-token>" }

        // trimMargin removes everything up to and including the leading '|' on each line, which
        // leaves the JSON indented as written after the bar.
        return """
            |POST https://fcm.googleapis.com/v1/projects/$projectId/messages:send
            |{
            |  "message": {
            |    "token": "$deviceToken",
            |    "notification": {
            |      "title": "OZARA+ Alert",
            |      "body": "Real push notification from Firebase Cloud Messaging"
            |    },
            |    "data": {
            |      "type": "ozara_alert",
            |      "source": "admin_panel"
            |    },
            |    "android": {
            |      "priority": "high",
            |      "notification": {
            |        "channel_id": "mobichat_messages_v3"
            |      }
            |    }
            |  }
            |}
        """.trimMargin()
    }

    /**
     * Persists the token, its time, the topics, at most the first 40 messages, at most the first
     * 60 events and the sync status. The lists are kept newest first, so take keeps the newest
     * entries. Environment fields are not written.
     */
    private fun persistSnapshot(context: Context, st: OzaraFcmInfoState) {
        val appCtx = context.applicationContext
        val topicsJson = JSONArray().also { arr -> st.subscribedTopics.forEach { arr.put(it) } }.toString()

        // The JSON field names must stay identical to the ones ensureLoaded reads back, or
        // restored messages lose those fields.
        val messagesJson = JSONArray().also { arr ->
            st.receivedMessages.take(40).forEach { m ->
                arr.put(
                    JSONObject().apply {
                        put("id", m.id)
                        put("messageId", m.messageId)
                        put("from", m.from)
                        put("to", m.to)
                        put("collapseKey", m.collapseKey)
                        put("messageType", m.messageType)
                        put("sentTimeMs", m.sentTimeMs)
                        put("ttlSeconds", m.ttlSeconds)
                        put("originalPriority", m.originalPriority)
                        put("priority", m.priority)
                        put("title", m.title)
                        put("body", m.body)
                        put("imageUrl", m.imageUrl)
                        put("channelId", m.channelId)
                        put("sound", m.sound)
                        put("tag", m.tag)
                        put("receivedAtMs", m.receivedAtMs)
                        put(
                            "dataPayload",
                            JSONObject().also { obj ->
                                m.dataPayload.forEach { (k, v) -> obj.put(k, v) }
                            },
                        )
                    },
                )
            }
        }.toString()

        val eventsJson = JSONArray().also { arr ->
            st.eventLog.take(60).forEach { arr.put(it) }
        }.toString()

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without reporting success or failure.
        appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, st.token)
            .putLong(KEY_TOKEN_TIME, st.tokenUpdatedAtMs)
            .putString(KEY_TOPICS, topicsJson)
            .putString(KEY_MESSAGES, messagesJson)
            .putString(KEY_EVENTS, eventsJson)
            .putString(KEY_SYNC_STATUS, st.firestoreSyncStatus)
            .apply()
    }

    /**
     * Prepends a stamped line and keeps 60 entries, so with 60 already stored the oldest one is
     * dropped. The stamp is only the time of day in the default time zone.
     */
    private fun appendEvent(context: Context, message: String) {
        ensureLoaded(context)
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val next = (listOf("[$stamp] $message") + _state.value.eventLog).take(60)
        val nextState = _state.value.copy(eventLog = next)
        _state.value = nextState
        persistSnapshot(context, nextState)
    }

    /** Reads Firebase, Play services and notification channel settings into the state. */
    fun inspectEnvironment(context: Context): OzaraFcmInfoState {
        // Loading first means the copy below keeps the persisted token, topics and history instead
        // of defaults.
        ensureLoaded(context)
        val appCtx = context.applicationContext
        // This runs before the channel listing below, so any channel it creates appears in that
        // listing.
        MobiNotificationHelper.ensureChannel(appCtx)

        // FirebaseApp.getInstance throws when no default app is initialized. The failure becomes
        // null here, and the project, app and sender ids become empty strings.
        val firebaseOptions = runCatching { FirebaseApp.getInstance().options }.getOrNull()
        val projectId = firebaseOptions?.projectId.orEmpty()
        val appId = firebaseOptions?.applicationId.orEmpty()
        val senderId = firebaseOptions?.gcmSenderId.orEmpty()
        // A missing or unreadable string resource yields an empty database id rather than an
        // exception.
        val dbId = runCatching { appCtx.getString(R.string.firestore_database_id) }.getOrDefault("")

        // Produces a (present, label) pair. When the package lookup throws, for example because
        // the package is not installed, the pair is (false, "Not detected").
        val gmsMetadata = runCatching {
            val info = appCtx.packageManager.getPackageInfo("com.google.android.gms", 0)
            // longVersionCode exists from API 28 (P); older releases expose only the int
            // versionCode.
            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            true to "${info.versionName.orEmpty()} ($versionCode)"
        }.getOrDefault(false to "Not detected")

        // Channels exist from API 26 (O), where the real system list is read. Below that, a fixed
        // single entry is reported instead of anything queried from the system.
        val channels = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.notificationChannels.orEmpty().map { ch ->
                OzaraFcmChannelInfo(
                    id = ch.id,
                    name = ch.name?.toString().orEmpty(),
                    importanceLabel = formatImportanceLabel(ch.importance),
                    soundEnabled = ch.sound != null,
                    vibrationEnabled = ch.shouldVibrate(),
                    description = ch.description.orEmpty(),
                )
            }
        } else {
            listOf(
                OzaraFcmChannelInfo(
                    id = MobiNotificationHelper.CHANNEL_ID,
                    name = "OZARA+ Messages & Calls",
                    importanceLabel = "DEFAULT",
                    soundEnabled = true,
                    vibrationEnabled = true,
                    description = "Pre-Oreo system notifications",
                ),
            )
        }

        // If Firebase or the notification manager cannot be reached, these defaults apply:
        // auto-init true, metrics export false and notifications enabled true.
        val autoInitEnabled = runCatching { FirebaseMessaging.getInstance().isAutoInitEnabled }.getOrDefault(true)
        val exportEnabled = runCatching {
            FirebaseMessaging.getInstance().deliveryMetricsExportToBigQueryEnabled()
        }.getOrDefault(false)
        val appNotificationsEnabled = runCatching {
            NotificationManagerCompat.from(appCtx).areNotificationsEnabled()
        }.getOrDefault(true)

        // Only environment fields are replaced. The token, topics, history, event log and sync
        // status carry over from the current state.
        val next = _state.value.copy(
            projectId = projectId,
            applicationId = appId,
            gcmSenderId = senderId,
            databaseId = dbId,
            packageName = appCtx.packageName,
            autoInitEnabled = autoInitEnabled,
            metricsExportEnabled = exportEnabled,
            notificationsEnabled = appNotificationsEnabled,
            postNotificationsGranted = MobiNotificationHelper.hasNotificationPermission(appCtx),
            playServicesInstalled = gmsMetadata.first,
            playServicesVersion = gmsMetadata.second,
            channels = channels,
        )
        _state.value = next
        return next
    }

    /** Fetches the FCM token, optionally deleting the old one first, and syncs it when a repository is given. */
    suspend fun refreshTokenAndSync(
        context: Context,
        repository: MobiChatRepository? = null,
        forceRegenerate: Boolean = false,
    ): Result<String> = withContext(Dispatchers.IO) {
        // The application context is used so that a short-lived context passed by the caller is
        // not held by the state or the preference writes.
        val appCtx = context.applicationContext
        ensureLoaded(appCtx)
        val messaging = FirebaseMessaging.getInstance()
        try {
            if (forceRegenerate) {
                // Deleting first makes the next token request return a newly generated token. If
                // the delete throws, control goes straight to the catch block and no token is
                // fetched.
                messaging.deleteToken().await()
                appendEvent(appCtx, "FirebaseMessaging token instance deleted successfully")
            }

            val freshToken = messaging.token.await()
            val cleanToken = freshToken.trim()
            // A blank token is treated as a failure, so the catch block below logs it and returns
            // Result.failure.
            if (cleanToken.isBlank()) {
                throw IllegalStateException("Token acquisition returned empty string")
            }

            val nextState = _state.value.copy(
                token = cleanToken,
                tokenUpdatedAtMs = System.currentTimeMillis(),
            )
            // The token is published and persisted before any sync, so it is kept even if the sync
            // fails. syncTokenToFirestore records its own outcome in firestoreSyncStatus.
            _state.value = nextState
            persistSnapshot(appCtx, nextState)
            if (repository != null) {
                syncTokenToFirestore(appCtx, repository)
            }
            // Only the first 16 characters of the token are written to the log.
            appendEvent(appCtx, "Refreshed FCM token: ${cleanToken.take(16)}...")
            Result.success(cleanToken)
        } catch (e: Exception) {
            // Every exception from the delete, the fetch or the sync ends here, is logged with its
            // message and is returned as a failed Result.
            appendEvent(appCtx, "Error during FCM token refresh: ${e.localizedMessage}")
            Result.failure(e)
        }
    }

    /** Syncs the current token and topics to Firestore and records the sync status. */
    suspend fun syncTokenToFirestore(context: Context, repository: MobiChatRepository, tokenOverride: String? = null) {
        val appCtx = context.applicationContext
        // A non-null override takes precedence over the stored token. When the resulting token is
        // blank, the method returns without touching the sync status.
        val tokenToUse = (tokenOverride ?: _state.value.token).trim()
        if (tokenToUse.isBlank()) return

        val topics = _state.value.subscribedTopics
        // The flag sent is true only when both notification flags are true. Both come from
        // inspectEnvironment and stay at their defaults until it has run.
        val enabled = _state.value.notificationsEnabled && _state.value.postNotificationsGranted

        // On success the status becomes "Synced (<id>)" and is logged. On failure only the status
        // changes, using the error message or "Auth/Network" when there is none, and no log entry
        // is added.
        repository.syncFcmDeviceToken(tokenToUse, topics, enabled).onSuccess { dId ->
            val verificationStamp = "Synced ($dId)"
            val nextState = _state.value.copy(firestoreSyncStatus = verificationStamp)
            _state.value = nextState
            persistSnapshot(appCtx, nextState)
            appendEvent(appCtx, "Synced token to Firestore: $dId")
        }.onFailure { e ->
            val failStamp = "Sync pending: ${e.localizedMessage ?: "Auth/Network"}"
            val nextState = _state.value.copy(firestoreSyncStatus = failStamp)
            _state.value = nextState
            persistSnapshot(appCtx, nextState)
        }
    }

    /** Stores a token delivered through the onNewToken callback. */
    fun onNewTokenReceived(context: Context, newToken: String) {
        val appCtx = context.applicationContext
        // inspectEnvironment also triggers ensureLoaded. It runs before the blank check, so the
        // environment is refreshed even when the new token is blank and ignored.
        inspectEnvironment(appCtx)
        val clean = newToken.trim()
        if (clean.isBlank()) return

        // A fresh token clears lastError.
        val freshState = _state.value.copy(
            token = clean,
            tokenUpdatedAtMs = System.currentTimeMillis(),
            lastError = null,
        )
        _state.value = freshState
        persistSnapshot(appCtx, freshState)
        appendEvent(appCtx, "onNewToken callback received (${clean.take(16)}...)")
    }

    /** Subscribes to an FCM topic on the IO dispatcher. */
    suspend fun subscribeTopic(
        context: Context,
        topic: String,
        repository: MobiChatRepository? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val clean = topic.trim()
        // Validation uses the trimmed name, while the rejection log quotes the raw input as given.
        if (!isValidTopicName(clean)) {
            appendEvent(appCtx, "Rejected invalid topic: \"$topic\"")
            return@withContext Result.failure(IllegalArgumentException("Invalid topic name"))
        }

        ensureLoaded(appCtx)
        val current = _state.value
        // The duplicate check ignores case, so asking for "News" while "news" is stored returns
        // success without calling Firebase.
        if (current.subscribedTopics.any { it.equals(clean, ignoreCase = true) }) {
            return@withContext Result.success(Unit)
        }

        // The Result from this runCatching chain is the method's return value, so a Firebase
        // failure is logged and then handed back to the caller.
        runCatching {
            FirebaseMessaging.getInstance().subscribeToTopic(clean).await()
            Unit
        }.onSuccess {
            // The list is sorted in natural, case-sensitive String order, so uppercase names sort
            // before lowercase ones.
            val latest = _state.value
            val updated = (latest.subscribedTopics + clean).sorted()
            val nextState = latest.copy(subscribedTopics = updated)
            _state.value = nextState
            persistSnapshot(appCtx, nextState)
            appendEvent(appCtx, "Successfully subscribed to topic: \"$clean\"")
            // This resync passes postNotificationsGranted alone as the enabled flag, and its
            // Result is ignored.
            repository?.syncFcmDeviceToken(_state.value.token, updated, _state.value.postNotificationsGranted)
        }.onFailure { e ->
            appendEvent(appCtx, "Topic subscription failed: \"$clean\" (${e.localizedMessage})")
        }
    }

    /**
     * Unsubscribes on the IO dispatcher. Only blank names are rejected here, without the pattern
     * check. Firebase is called even when the topic is not in the list, and removal from the list
     * ignores case.
     */
    suspend fun unsubscribeTopic(
        context: Context,
        topic: String,
        repository: MobiChatRepository? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val clean = topic.trim()
        if (clean.isBlank()) return@withContext Result.failure(IllegalArgumentException("Blank topic name"))

        ensureLoaded(appCtx)
        runCatching {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(clean).await()
            Unit
        }.onSuccess {
            val latest = _state.value
            val updated = (latest.subscribedTopics.filter { !it.equals(clean, ignoreCase = true) }).sorted()
            val nextState = latest.copy(subscribedTopics = updated)
            _state.value = nextState
            persistSnapshot(appCtx, nextState)
            appendEvent(appCtx, "Successfully unsubscribed from topic: \"$clean\"")
            repository?.syncFcmDeviceToken(_state.value.token, updated, _state.value.postNotificationsGranted)
        }.onFailure { e ->
            appendEvent(appCtx, "Topic unsubscription failed: \"$clean\" (${e.localizedMessage})")
        }
    }

    /** Toggles FCM auto-init and records the flag in the state. */
    fun setAutoInitEnabled(context: Context, enabled: Boolean) {
        // Any exception from the Firebase setter is swallowed, and the state still records the
        // requested value.
        runCatching { FirebaseMessaging.getInstance().isAutoInitEnabled = enabled }
        val nextState = _state.value.copy(autoInitEnabled = enabled)
        _state.value = nextState
        appendEvent(context, "FCM auto-init set to $enabled")
    }

    /** Adds a received RemoteMessage to the message history and event log. */
    fun recordIncomingRemoteMessage(context: Context, message: RemoteMessage): OzaraFcmMessageLog {
        // Refreshes the environment, which also loads persisted data, before the new entry is
        // prepended to the history.
        inspectEnvironment(context)

        val nativeNotification = message.notification
        val extractedDataMap = message.data.toMap()

        // Title fallback order: notification title, then the data "title" entry, then a fixed
        // default. Blank values count as missing.
        val parsedTitle = nativeNotification?.title?.takeIf { it.isNotBlank() }
            ?: extractedDataMap["title"]?.takeIf { it.isNotBlank() }
            ?: "OZARA+ Notification"

        // Body fallback order: notification body, then data "body", then data "message", then a
        // summary of the data keys. For example, data {"k":"v"} alone gives "Data payload (k)",
        // and no data at all gives "Empty FCM payload".
        val parsedBody = nativeNotification?.body?.takeIf { it.isNotBlank() }
            ?: extractedDataMap["body"]?.takeIf { it.isNotBlank() }
            ?: extractedDataMap["message"]?.takeIf { it.isNotBlank() }
            ?: if (extractedDataMap.isNotEmpty()) "Data payload (${extractedDataMap.keys.joinToString(", ")})" else "Empty FCM payload"

        // Without a messageId, the id falls back to "fcm_" plus the current time, while the
        // messageId field itself stays empty.
        val newLog = OzaraFcmMessageLog(
            id = message.messageId ?: "fcm_${System.currentTimeMillis()}",
            messageId = message.messageId.orEmpty(),
            from = message.from.orEmpty(),
            to = message.to.orEmpty(),
            collapseKey = message.collapseKey.orEmpty(),
            messageType = message.messageType.orEmpty(),
            sentTimeMs = message.sentTime,
            ttlSeconds = message.ttl,
            originalPriority = formatPriorityLabel(message.originalPriority),
            priority = formatPriorityLabel(message.priority),
            title = parsedTitle,
            body = parsedBody,
            imageUrl = nativeNotification?.imageUrl?.toString().orEmpty(),
            channelId = nativeNotification?.channelId ?: MobiNotificationHelper.CHANNEL_ID,
            sound = nativeNotification?.sound.orEmpty(),
            tag = nativeNotification?.tag.orEmpty(),
            dataPayload = extractedDataMap,
            receivedAtMs = System.currentTimeMillis(),
        )

        // The history is kept newest first with 40 entries, the same cap persistSnapshot applies.
        val modifiedHistory = (listOf(newLog) + _state.value.receivedMessages).take(40)
        val postUpdate = _state.value.copy(receivedMessages = modifiedHistory)
        _state.value = postUpdate
        persistSnapshot(context, postUpdate)
        appendEvent(context, "onMessageReceived from=${newLog.from.ifBlank { "FCM" }} title=\"${newLog.title}\"")

        return newLog
    }

    /**
     * Delegates to appendEvent, which also loads persisted state on first use.
     */
    fun recordServiceEvent(context: Context, event: String) {
        appendEvent(context, event)
    }

    /**
     * Both the message history and the event log are emptied, and no entry is logged afterwards,
     * so the log stays empty.
     */
    fun clearMessageHistory(context: Context) {
        ensureLoaded(context)
        val nextState = _state.value.copy(receivedMessages = emptyList(), eventLog = emptyList())
        _state.value = nextState
        persistSnapshot(context, nextState)
    }

    /** Logs a local diagnostic message and shows it as a system notification. */
    fun triggerLocalFcmPreviewNotification(context: Context, title: String, body: String) {
        ensureLoaded(context)
        // Blank input after trimming falls back to fixed default texts.
        val pTitle = title.trim().ifBlank { "OZARA+ FCM Test" }
        val pBody = body.trim().ifBlank { "Local FCM channel & sound check succeeded on this device." }

        // Builds a local entry whose ids come from the current time. The "to" field shows up to 24
        // characters of the token, or "device" when there is no token.
        val mockMessage = OzaraFcmMessageLog(
            id = "local_test_${System.currentTimeMillis()}",
            messageId = "local_diag_${System.currentTimeMillis()}",
            from = "local_diagnostic",
            to = _state.value.token.take(24).ifBlank { "device" },
            collapseKey = "ozara_diag",
            messageType = "DIAGNOSTIC_PREVIEW",
            sentTimeMs = System.currentTimeMillis(),
            ttlSeconds = 3600,
            originalPriority = "HIGH (1)",
            priority = "HIGH (1)",
            title = pTitle,
            body = pBody,
            channelId = MobiNotificationHelper.CHANNEL_ID,
            dataPayload = mapOf("type" to "diagnostic", "channelId" to MobiNotificationHelper.CHANNEL_ID),
            receivedAtMs = System.currentTimeMillis(),
        )

        // The entry is added to the history with the same 40-entry newest-first cap used for
        // received messages.
        val history = (listOf(mockMessage) + _state.value.receivedMessages).take(40)
        val updated = _state.value.copy(receivedMessages = history)
        _state.value = updated
        persistSnapshot(context, updated)
        appendEvent(context, "Sent local FCM notification test")

        // Show a real system notification for the test entry
        MobiNotificationHelper.showBroadcastNotification(context, mockMessage.id.hashCode(), pTitle, pBody)
    }
}
