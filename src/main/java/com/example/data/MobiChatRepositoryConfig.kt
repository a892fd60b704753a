/*
 * Remote configuration that the admin writes and every user's app observes. Layout:
 * appConfig/appUpdate (AppUpdateConfig fields), appConfig/pricing (OzaraPricingConfig),
 * appConfig/maintenance (ServiceMaintenanceConfig), appConfig/countryControl (codes, updatedAtMs),
 * appConfig/directoryMeta (expiry: uid → ms, country: uid → code), appConfig/tvOverrides (added:
 * TvChannel maps, removedIds), appConfig/targetedNotification (TargetedNotificationPayload),
 * ozara_ads/top_banner_loop (the banner config), announcements/{id} and notifications/{id}.
 * Pricing, banner and app update come first from OzaraConfigCacheStore and are cached on each
 * change; maintenance, countries, user meta and TV overrides are mirrored into
 * OzaraAdminControlStore and LiveTvCatalog, which the screens read.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Every appConfig document goes through this reference: configFlow reads it and adminSetConfig
 * writes it.
 */
private fun MobiChatRepository.configDoc(name: String) = db.collection("appConfig").document(name)

/**
 * The banner lives outside appConfig, so observeTopBannerConfig reads it with docFlow directly
 * instead of configFlow.
 */
private val MobiChatRepository.bannerDoc get() = db.collection("ozara_ads").document("top_banner_loop")

/** [parse] of each snapshot of appConfig/[name] (null while it does not exist); failed reads send nothing. */
private fun <T> MobiChatRepository.configFlow(name: String, parse: suspend (DocumentSnapshot?) -> T): Flow<T> =
    docFlow(configDoc(name)).filterNotNull().map { parse(it.takeIf(DocumentSnapshot::exists)) }

/**
 * local() runs after the admin check but before the cloud write, so this phone's store changes
 * even when the set then fails. A set without merge replaces the whole document, so any field not
 * in the map is removed.
 */
private suspend fun MobiChatRepository.adminSetConfig(name: String, fields: Map<String, Any?>, local: () -> Unit = {}): Result<Unit> =
    adminWrite(OperationType.WRITE, "appConfig/$name") {
        local()
        awaitTask(configDoc(name).set(fields + ("updatedAt" to FieldValue.serverTimestamp())))
    }

/**
 * A missing field gives an empty list, and non-string entries are dropped.
 */
private fun DocumentSnapshot.strings(field: String) = (get(field) as? List<*>).orEmpty().filterIsInstance<String>()

// ── App update ------------------------------------------------------------------
/** The active update notice, or null when none is published. */
fun MobiChatRepository.observeAppUpdateConfig(): Flow<AppUpdateConfig?> = flow {
    // A cached notice is emitted only while active, so an inactive cache shows nothing until the
    // live document arrives.
    OzaraConfigCacheStore.loadAppUpdateCache(appContext)?.takeIf { it.active }?.let { emit(it) }
    emitAll(configFlow("appUpdate") { d ->
        val cfg = d?.let {
            // Defaults when a field is missing: active is true, minRequiredVersion is "1.0" with
            // code 1, and isForceUpdate is false.
            AppUpdateConfig(
                active = it.getBoolean("active") ?: true,
                latestVersion = it.getString("latestVersion").orEmpty(),
                latestVersionCode = it.getLong("latestVersionCode") ?: 0L,
                minRequiredVersion = it.getString("minRequiredVersion") ?: "1.0",
                minRequiredVersionCode = it.getLong("minRequiredVersionCode") ?: 1L,
                updateUrl = it.getString("updateUrl").orEmpty(),
                updateMessage = it.getString("updateMessage").orEmpty(),
                whatsNewBullets = it.strings("whatsNewBullets"),
                isForceUpdate = it.getBoolean("isForceUpdate") ?: false,
                updatedAt = timestampOf(it.get("updatedAt")),
            )
        }
        // Every snapshot overwrites the cache. A missing document is cached as inactive, which the
        // takeIf on the cached notice then skips on the next start.
        saveAppUpdateConfigCache(this@observeAppUpdateConfig, cfg ?: AppUpdateConfig(active = false))
        // An inactive or missing notice emits null, so the screen drops any notice it showed
        // before.
        cfg?.takeIf { it.active }
    })
}

/**
 * This is the same flow as observeAppUpdateConfig under another name.
 */
fun MobiChatRepository.getAppUpdateConfig(): Flow<AppUpdateConfig?> = observeAppUpdateConfig()

suspend fun MobiChatRepository.adminPublishAppUpdateConfig(
    versionName: String,
    versionCode: Long,
    minVersion: String,
    minBuild: Long,
    url: String,
    whatsNew: String,
    bullets: List<String>,
    forceUpdate: Boolean,
): Result<Unit> = adminSetConfig("appUpdate", mapOf(
    "active" to true, "latestVersion" to versionName, "latestVersionCode" to versionCode,
    "minRequiredVersion" to minVersion, "minRequiredVersionCode" to minBuild, "updateUrl" to url,
    "updateMessage" to whatsNew, "whatsNewBullets" to bullets, "isForceUpdate" to forceUpdate,
))

/**
 * The document is deleted rather than set inactive. Observers then see it missing, emit null and
 * cache an inactive config.
 */
suspend fun MobiChatRepository.adminRemoveAppUpdateConfig(): Result<Unit> =
    adminWrite(OperationType.DELETE, "appConfig/appUpdate") { awaitTask(configDoc("appUpdate").delete()) }

// ── Pricing ---------------------------------------------------------------------
fun MobiChatRepository.observePricingConfig(): Flow<OzaraPricingConfig> = flow {
    // The cached pricing, when present, is emitted before the first cloud snapshot.
    OzaraConfigCacheStore.loadPricingCache(appContext)?.let { emit(it) }
    emitAll(configFlow("pricing") { d ->
        val z = OzaraPricingConfig()
        // Each missing field takes its value from the defaults in z. For example, a document
        // holding only priceUGXMonthly keeps that price, and every other field comes from
        // OzaraPricingConfig(). A missing document gives all defaults.
        fun l(field: String, default: Long) = d?.getLong(field) ?: default
        // freeDays is read as a Long and narrowed to Int. The result is cached on each snapshot,
        // missing document included.
        OzaraPricingConfig(
            paymentEnabled = d?.getBoolean("paymentEnabled") ?: z.paymentEnabled,
            freeDays = l("freeDays", z.freeDays.toLong()).toInt(),
            priceUGXMonthly = l("priceUGXMonthly", z.priceUGXMonthly),
            priceUGX3Months = l("priceUGX3Months", z.priceUGX3Months),
            priceUGXYearly = l("priceUGXYearly", z.priceUGXYearly),
            priceUSDMonthly = l("priceUSDMonthly", z.priceUSDMonthly),
            priceUSD3Months = l("priceUSD3Months", z.priceUSD3Months),
            priceUSDYearly = l("priceUSDYearly", z.priceUSDYearly),
            priceBusinessUGXMonthly = l("priceBusinessUGXMonthly", z.priceBusinessUGXMonthly),
            priceLifetimeUGX = l("priceLifetimeUGX", z.priceLifetimeUGX),
            priceLifetimeUSD = l("priceLifetimeUSD", z.priceLifetimeUSD),
            whatsappNumber = d?.getString("whatsappNumber") ?: z.whatsappNumber,
            momoNumber = d?.getString("momoNumber") ?: z.momoNumber,
            updatedAtMs = l("updatedAtMs", z.updatedAtMs),
        ).also { savePricingConfig(it) }
    })
}

/**
 * updatedAtMs comes from this phone's clock, apart from the server updatedAt that adminSetConfig
 * adds.
 */
suspend fun MobiChatRepository.adminSavePricingConfig(cfg: OzaraPricingConfig): Result<Unit> = adminSetConfig("pricing", mapOf(
    "paymentEnabled" to cfg.paymentEnabled, "freeDays" to cfg.freeDays,
    "priceUGXMonthly" to cfg.priceUGXMonthly, "priceUGX3Months" to cfg.priceUGX3Months, "priceUGXYearly" to cfg.priceUGXYearly,
    "priceUSDMonthly" to cfg.priceUSDMonthly, "priceUSD3Months" to cfg.priceUSD3Months, "priceUSDYearly" to cfg.priceUSDYearly,
    "priceBusinessUGXMonthly" to cfg.priceBusinessUGXMonthly, "priceLifetimeUGX" to cfg.priceLifetimeUGX,
    "priceLifetimeUSD" to cfg.priceLifetimeUSD, "whatsappNumber" to cfg.whatsappNumber, "momoNumber" to cfg.momoNumber,
    "updatedAtMs" to System.currentTimeMillis(),
))

// ── Top banner ------------------------------------------------------------------
/** The banner config that adminSaveTopBannerConfig wrote, with its view and click counts. */
fun MobiChatRepository.observeTopBannerConfig(): Flow<OzaraTopBannerConfig> = flow {
    // The cached banner config, when present, is emitted before the first cloud snapshot.
    OzaraConfigCacheStore.loadBannerCache(appContext)?.let { emit(it) }
    emitAll(docFlow(bannerDoc).filterNotNull().map { d ->
        if (!d.exists()) return@map OzaraTopBannerConfig().also { MobiChatRepositorySaveEmptyCfgAction(this@observeTopBannerConfig, it)() }
        // Entries that are not maps are dropped. Missing strings become "", active defaults to
        // true, and missing or non-numeric counts become 0.
        val banners = (d.get("banners") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { b ->
            fun s(key: String) = b[key] as? String ?: ""
            OzaraBannerItem(s("id"), s("imageUrl"), s("title"), s("subtitle"), s("linkUrl"), s("sponsorName"),
                b["active"] as? Boolean ?: true, (b["views"] as? Number)?.toLong() ?: 0L, (b["clicks"] as? Number)?.toLong() ?: 0L)
        }
        // Defaults: disabled, autoplay on, 4000 ms per slide, shown to "ALL". updatedAtMs is 0
        // when the server timestamp is missing.
        OzaraTopBannerConfig(
            enabled = d.getBoolean("enabled") ?: false,
            autoPlay = d.getBoolean("autoPlay") ?: true,
            slideDuration = d.getLong("slideDuration") ?: 4000L,
            showTo = d.getString("showTo") ?: "ALL",
            banners = banners,
            updatedAtMs = timestampOf(d.get("updatedAt"))?.toDate()?.time ?: 0L,
        ).also { MobiChatRepositorySaveCfgAction(this@observeTopBannerConfig, it)() }
    })
}

// ── Maintenance, countries, user expiry and country ------------------------------------
fun MobiChatRepository.observeMaintenanceConfig(): Flow<ServiceMaintenanceConfig> = configFlow("maintenance") { d ->
    val z = ServiceMaintenanceConfig()
    // A missing document mirrors an online state into OzaraAdminControlStore, with the default
    // message and no offline-until time.
    ServiceMaintenanceConfig(
        isOffline = d?.getBoolean("isOffline") ?: false,
        message = d?.getString("message") ?: z.message,
        offlineUntilMs = d?.getLong("offlineUntilMs") ?: 0L,
        allowExtend = d?.getBoolean("allowExtend") ?: false,
        updatedAtMs = d?.getLong("updatedAtMs") ?: 0L,
    ).also { OzaraAdminControlStore.updateMaintenance(appContext, it) }
}

/** Saved on this phone first, then published. */
suspend fun MobiChatRepository.adminSetMaintenanceConfig(cfg: ServiceMaintenanceConfig): Result<Unit> = adminSetConfig("maintenance", mapOf(
    "isOffline" to cfg.isOffline, "message" to cfg.message, "offlineUntilMs" to cfg.offlineUntilMs,
    "allowExtend" to cfg.allowExtend, "updatedAtMs" to cfg.updatedAtMs,
)) { OzaraAdminControlStore.updateMaintenance(appContext, cfg) }

/**
 * Codes are read into a set, so duplicates in the stored list collapse. A missing document mirrors
 * an empty set.
 */
fun MobiChatRepository.observeCountryControl(): Flow<CountryControlConfig> = configFlow("countryControl") { d ->
    CountryControlConfig(d?.strings("codes").orEmpty().toSet(), d?.getLong("updatedAtMs") ?: 0L)
        .also { OzaraAdminControlStore.updateCountryControl(appContext, it) }
}

/**
 * The set is written as a list and read back as a set by observeCountryControl.
 */
suspend fun MobiChatRepository.adminSetCountryControl(cfg: CountryControlConfig): Result<Unit> = adminSetConfig("countryControl",
    mapOf("codes" to cfg.disabledCountryCodes.toList(), "updatedAtMs" to cfg.updatedAtMs),
) { OzaraAdminControlStore.updateCountryControl(appContext, cfg) }

/** Each user's access expiry (epoch ms) and country code, by uid. */
fun MobiChatRepository.observeAdminDirectoryMeta(): Flow<Pair<Map<String, Long>, Map<String, String>>> = configFlow("directoryMeta") { d ->
    val expiry = (d?.get("expiry") as? Map<*, *>).orEmpty().entries.mapNotNull { (k, v) -> (v as? Number)?.let { k.toString() to it.toLong() } }.toMap()
    // Keys are stringified, and entries whose value is not a string are skipped, as non-numeric
    // expiry values are above.
    val country = (d?.get("country") as? Map<*, *>).orEmpty().entries.mapNotNull { (k, v) -> (v as? String)?.let { k.toString() to it } }.toMap()
    // Every snapshot replaces the mirrored maps, and a missing document replaces them with empty
    // maps.
    OzaraAdminControlStore.updateDirectoryMeta(appContext, expiry, country)
    expiry to country
}

/**
 * Both maps replace the whole document, so a uid left out of a map loses its stored expiry or
 * country.
 */
suspend fun MobiChatRepository.adminSaveDirectoryMeta(expiry: Map<String, Long>, country: Map<String, String>): Result<Unit> =
    adminSetConfig("directoryMeta", mapOf("expiry" to expiry, "country" to country)) {
        OzaraAdminControlStore.updateDirectoryMeta(appContext, expiry, country)
    }

// ── TV channels -----------------------------------------------------------------
/** Channels the admin added and ids removed; once published they replace this phone's overrides. */
fun MobiChatRepository.observeTvChannelOverrides(): Flow<Pair<List<TvChannel>, Set<String>>> = configFlow("tvOverrides") { d ->
    val added = (d?.get("added") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { c ->
        fun s(key: String) = c[key] as? String
        // An unknown or missing category becomes ALL, and a missing country becomes "Global".
        TvChannel(
            id = s("id").orEmpty(), name = s("name").orEmpty(), url = s("url"), embedUrl = s("embedUrl"),
            category = TvCategory.entries.firstOrNull { it.name == s("category") } ?: TvCategory.ALL,
            country = s("country") ?: "Global", description = s("description").orEmpty(),
        )
    }
    val removed = d?.strings("removedIds").orEmpty().toSet()
    // Overrides are applied and persisted only when the document exists. A missing document leaves
    // this phone's catalog as it was but still emits an empty pair.
    if (d != null) {
        LiveTvCatalog.applyRemoteOverrides(added, removed)
        LiveTvCatalog.persistLocal(appContext)
    }
    added to removed
}

suspend fun MobiChatRepository.adminSaveTvChannelOverrides(added: List<TvChannel>, removedIds: Set<String>): Result<Unit> =
    adminSetConfig("tvOverrides", mapOf(
        "added" to added.map {
            // The category is stored by its enum name, which is what observeTvChannelOverrides
            // matches against TvCategory entries.
            mapOf("id" to it.id, "name" to it.name, "url" to it.url, "embedUrl" to it.embedUrl,
                "category" to it.category.name, "country" to it.country, "description" to it.description)
        },
        "removedIds" to removedIds.toList(),
    ))

// ── Notifications and announcements ---------------------------------------------------
/** The admin's latest targeted notification; each app decides whether it is meant for its user. */
fun MobiChatRepository.observeTargetedNotification(): Flow<TargetedNotificationPayload?> = configFlow("targetedNotification") { d ->
    d?.let {
        // Scope defaults to "ALL" when missing, and a missing document gives null.
        TargetedNotificationPayload(
            id = it.getString("id").orEmpty(), scope = it.getString("scope") ?: "ALL",
            targetCountryCode = it.getString("targetCountryCode").orEmpty(), targetUid = it.getString("targetUid").orEmpty(),
            title = it.getString("title").orEmpty(), body = it.getString("body").orEmpty(), createdAtMs = it.getLong("createdAtMs") ?: 0L,
        )
    }
}

/**
 * Each send replaces the single document, so only the latest notification exists for observers.
 */
suspend fun MobiChatRepository.adminSendTargetedNotification(payload: TargetedNotificationPayload): Result<Unit> =
    adminSetConfig("targetedNotification", mapOf(
        "id" to payload.id, "scope" to payload.scope, "targetCountryCode" to payload.targetCountryCode,
        "targetUid" to payload.targetUid, "title" to payload.title, "body" to payload.body, "createdAtMs" to payload.createdAtMs,
    ))

/** A new announcement for every user; [iconType] is its priority. */
suspend fun MobiChatRepository.adminPushAnnouncement(title: String, content: String, iconType: String): Result<Unit> {
    // The id is fixed before the write, so the path passed to adminWrite and the document written
    // are the same.
    val id = FirestoreProvider.reverseTimestampId("ann")
    return adminWrite(OperationType.CREATE, "announcements/$id") {
        awaitTask(db.collection("announcements").document(id).set(mapOf(
            "id" to id, "title" to title, "body" to content, "priority" to iconType, "authorId" to currentUserUid,
            "active" to true, "createdAt" to FieldValue.serverTimestamp(), "updatedAt" to FieldValue.serverTimestamp(),
        )))
    }
}

/**
 * Queues a cinema notification for the backend to push: to [uid], or to the admins when it is
 * null. One document per recipient, type and item, so a repeat replaces it.
 */
suspend fun MobiChatRepository.pushCinemaNotification(uid: String?, title: String, body: String, type: String, refId: String, atMs: Long): Result<Unit> {
    // The id joins type, item and recipient. For example, type "REVIEW", refId "m42" and a null
    // uid give "REVIEW_m42_admins".
    val to = uid ?: "admins"
    val id = "${type}_${refId}_$to"
    // This write uses runCloud without the admin check, so any caller reaches the write.
    // requireSignedInUid is evaluated while the field map is built, before the set is sent.
    return runCloud(OperationType.WRITE, "notifications/$id") {
        awaitTask(db.collection("notifications").document(id).set(mapOf(
            "toUid" to uid, "audience" to if (uid == null) "ADMINS" else "USER", "title" to title, "body" to body,
            "type" to type, "refId" to refId, "atMs" to atMs, "fromUid" to requireSignedInUid(), "createdAt" to FieldValue.serverTimestamp(),
        )))
        // The block returns Unit so the method yields Result<Unit> instead of the set task's
        // value.
        Unit
    }
}
