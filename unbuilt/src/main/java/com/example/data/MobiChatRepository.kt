/*
 * Extension functions on MobiChatRepository that publish the OZARA+ top banner config and resolve
 * a message's media bytes. The banner save runs a policy check, cleans the list, caches the result
 * locally, then overwrites one Firestore document and returns a Result instead of throwing. The
 * media loader prefers the inline Base64 payload and may copy it to phone storage. If there is no
 * usable payload, it reads the copy kept in DeviceVaultManager.
 */
package com.example.data

import android.util.Base64
import com.example.storage.DeviceVaultManager
import com.google.firebase.firestore.FieldValue
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Returns a failure without touching the cache or Firestore if any banner fails OzaraBannerPolicy,
 * including blank-titled banners that would be dropped later.
 */
suspend fun MobiChatRepository.adminSaveTopBannerConfig(cfg: OzaraTopBannerConfig): Result<Unit> {
    val blocked = cfg.banners.any { b ->
        !OzaraBannerPolicy.isAllowed(b.title, b.subtitle, b.sponsorName, b.linkUrl)
    }
    if (blocked) {
        return Result.failure(IllegalArgumentException(
            "Adult, betting, or alcohol sponsor content is strictly prohibited in OZARA+."
        ))
    }

    // Blank titles are removed before the cap, so seven banners with two blank titles keep five.
    val cleanedBanners = cfg.banners
        .filter { it.title.isNotBlank() }
        .take(5)

    val finalCfg = cfg.copy(
        enabled     = cfg.enabled && cleanedBanners.isNotEmpty(),
        banners     = cleanedBanners,
        updatedAtMs = System.currentTimeMillis()
    )
    // The cache is written before the sign-in check and the network write, so it keeps the new
    // config even when the result is a failure.
    OzaraConfigCacheStore.saveBannerCache(appContext, finalCfg)

    // Inside the write, slideDuration is clamped to 2000 to 10000 ms (500 becomes 2000), and a
    // blank showTo becomes "ALL".
    return try {
        requireSignedInUid()

        // Firestore list of banner maps; blank ids get a generated one
        val firestoreBanners = finalCfg.banners.map { b ->
            mapOf(
                "id"          to (b.id.ifBlank { "banner_${UUID.randomUUID().toString().take(6)}" }),
                "imageUrl"    to (b.imageUrl.trim()),
                "title"       to (b.title.trim()),
                "subtitle"    to (b.subtitle.trim()),
                "linkUrl"     to (b.linkUrl.trim()),
                "sponsorName" to (b.sponsorName.trim()),
                "active"      to b.active,
                "views"       to b.views,
                "clicks"      to b.clicks
            )
        }

        // Single write of the whole banner config document
        awaitTask(db.collection("ozara_ads")
            .document("top_banner_loop")
            .set(mapOf(
                "enabled"       to finalCfg.enabled,
                "autoPlay"      to finalCfg.autoPlay,
                "slideDuration" to finalCfg.slideDuration.coerceIn(2000L, 10000L),
                "showTo"        to finalCfg.showTo.ifBlank { "ALL" },
                "banners"       to firestoreBanners,
                "updatedAt"     to FieldValue.serverTimestamp()
            )))

        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of becoming a Result.failure.
        throw e
    } catch (e: Exception) {
        // Anything else, including a throw from requireSignedInUid, is recorded against the
        // document path and returned as a failure.
        recordFirestoreError(
            e, OperationType.WRITE,
            "ozara_ads/top_banner_loop"
        )
        Result.failure(e)
    }
}

suspend fun MobiChatRepository.loadMessageMediaBytes(message: EncryptedMessage): ByteArray? {
    // A blank payload or one marked with the LOCAL_MEDIA: prefix skips decoding and goes straight
    // to the local vault.
    val remotePayload = message.ciphertextB64.takeIf { it.isNotBlank() && !it.startsWith("LOCAL_MEDIA:") }
    if (remotePayload != null) {
        // Malformed Base64 gives null here rather than an exception, and the code falls back to
        // the local copy.
        val downloadedBytes = runCatching { Base64.decode(remotePayload, Base64.NO_WRAP) }.getOrNull()
        if (downloadedBytes != null && downloadedBytes.isNotEmpty()) {
            // Automatically save downloaded photos/media to the phone's physical gallery
            if (privacyAutoSaveMedia && !message.viewOnce && message.messageType != "VIEW_ONCE_PHOTO") {
                DeviceVaultManager.autoSaveMediaToPhoneStorage(
                    context = appContext,
                    messageId = message.id,
                    messageType = message.messageType,
                    fileName = message.fileName,
                    mimeType = message.fileMimeType,
                    bytes = downloadedBytes,
                    isCaptured = false
                )
            }
            return downloadedBytes
        }
    }
    // This may return null when no local copy exists.
    return DeviceVaultManager.loadLocalSyncedMediaBytes(
        context = appContext,
        messageId = message.id,
        messageType = message.messageType,
        fileName = message.fileName
    )
}
