/*
 * Keeps three remote configuration snapshots (pricing, top banner ads and app update) as JSON text
 * in a local database table, with one row for each fixed key. Each save call turns a config object
 * into a JSONObject and upserts it together with the current time. Each load call reads the row
 * for the same key and rebuilds the object with opt getters, so missing fields fall back to
 * defaults. All work runs on the IO dispatcher. Saves report failure through Result, while loads
 * turn any database or parse error into null, so a null means there is no usable cache.
 */
package com.example.data

import android.content.Context
import com.example.data.local.MobiChatDatabase
import com.example.data.local.OzaraConfigCacheEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object OzaraConfigCacheStore {
    /**
     * These are the row keys; each save replaces the whole previous payload under its key, so only
     * the latest snapshot of each config type is kept.
     */
    private const val KEY_PRICING = "ozara_config_pricing"
    private const val KEY_BANNER = "ozara_ads_top_banner"
    private const val KEY_APP_UPDATE = "ozara_config_app_update"

    /**
     * Any exception from building the JSON or from the database is caught and returned as a failed
     * Result instead of being thrown.
     */
    suspend fun savePricingCache(context: Context, pricing: OzaraPricingConfig): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val obj = JSONObject().apply {
                put("paymentEnabled", pricing.paymentEnabled)
                put("freeDays", pricing.freeDays)
                put("priceUGXMonthly", pricing.priceUGXMonthly)
                put("priceUGX3Months", pricing.priceUGX3Months)
                put("priceUGXYearly", pricing.priceUGXYearly)
                put("priceUSDMonthly", pricing.priceUSDMonthly)
                put("priceUSD3Months", pricing.priceUSD3Months)
                put("priceUSDYearly", pricing.priceUSDYearly)
                put("priceBusinessUGXMonthly", pricing.priceBusinessUGXMonthly)
                put("priceLifetimeUGX", pricing.priceLifetimeUGX)
                put("priceLifetimeUSD", pricing.priceLifetimeUSD)
                put("whatsappNumber", pricing.whatsappNumber)
                put("momoNumber", pricing.momoNumber)
                // This is the config's own timestamp, and it is separate from the row write time
                // passed to the entity below.
                put("updatedAtMs", pricing.updatedAtMs)
            }
            // The upsert overwrites any existing pricing row, and the third argument records when
            // the cache was written, not when the config changed.
            MobiChatDatabase.getInstance(context).localChatDao().upsertOzaraConfigCache(
                OzaraConfigCacheEntity(KEY_PRICING, obj.toString(), System.currentTimeMillis())
            )
        }
    }

    /**
     * Returns null when there is no row, when the database read throws, or when the stored text is
     * not a valid JSON object.
     */
    suspend fun loadPricingCache(context: Context): OzaraPricingConfig? = withContext(Dispatchers.IO) {
        val raw = runCatching {
            MobiChatDatabase.getInstance(context).localChatDao().getOzaraConfigCache(KEY_PRICING)?.payloadJson
        }.getOrNull() ?: return@withContext null
        runCatching {
            val json = JSONObject(raw)
            // Any key missing from the stored JSON takes the default shown here; for example, a
            // payload without "freeDays" yields 30, so snapshots with fewer fields still load.
            OzaraPricingConfig(
                paymentEnabled = json.optBoolean("paymentEnabled", false),
                freeDays = json.optInt("freeDays", 30),
                priceUGXMonthly = json.optLong("priceUGXMonthly", 5_000L),
                priceUGX3Months = json.optLong("priceUGX3Months", 12_000L),
                priceUGXYearly = json.optLong("priceUGXYearly", 50_000L),
                priceUSDMonthly = json.optLong("priceUSDMonthly", 2L),
                priceUSD3Months = json.optLong("priceUSD3Months", 5L),
                priceUSDYearly = json.optLong("priceUSDYearly", 20L),
                priceBusinessUGXMonthly = json.optLong("priceBusinessUGXMonthly", 15_000L),
                priceLifetimeUGX = json.optLong("priceLifetimeUGX", 100_000L),
                priceLifetimeUSD = json.optLong("priceLifetimeUSD", 30L),
                whatsappNumber = json.optString("whatsappNumber", "+15550100123"),
                momoNumber = json.optString("momoNumber", "+15550100123"),
                updatedAtMs = json.optLong("updatedAtMs", 0L)
            )
        }.getOrNull()
    }

    /**
     * Only the first five banners are stored; for example, a config with seven banners keeps
     * banners 1 to 5 in their original order.
     */
    suspend fun saveBannerCache(context: Context, cfg: OzaraTopBannerConfig): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val bannersArray = JSONArray()
            cfg.banners.take(5).forEach { b ->
                bannersArray.put(
                    JSONObject().apply {
                        put("id", b.id)
                        put("imageUrl", b.imageUrl)
                        put("title", b.title)
                        put("subtitle", b.subtitle)
                        put("linkUrl", b.linkUrl)
                        put("sponsorName", b.sponsorName)
                        put("active", b.active)
                        put("views", b.views)
                        put("clicks", b.clicks)
                    }
                )
            }
            // The top-level fields wrap the banner array, and the loader looks for that array
            // under the "banners" key.
            val obj = JSONObject().apply {
                put("enabled", cfg.enabled)
                put("autoPlay", cfg.autoPlay)
                put("slideDuration", cfg.slideDuration)
                put("showTo", cfg.showTo)
                put("banners", bannersArray)
                put("updatedAtMs", cfg.updatedAtMs)
            }
            MobiChatDatabase.getInstance(context).localChatDao().upsertOzaraConfigCache(
                OzaraConfigCacheEntity(KEY_BANNER, obj.toString(), System.currentTimeMillis())
            )
        }
    }

    /**
     * Drops entries that are not objects, that have a blank title, or that fail
     * OzaraBannerPolicy.isAllowed, so a cached row can load with fewer banners than were saved.
     */
    suspend fun loadBannerCache(context: Context): OzaraTopBannerConfig? = withContext(Dispatchers.IO) {
        val raw = runCatching {
            MobiChatDatabase.getInstance(context).localChatDao().getOzaraConfigCache(KEY_BANNER)?.payloadJson
        }.getOrNull() ?: return@withContext null
        runCatching {
            val root = JSONObject(raw)
            // A missing or non-array "banners" value becomes an empty array, which later forces
            // enabled to false.
            val arr = root.optJSONArray("banners") ?: JSONArray()
            val banners = mutableListOf<OzaraBannerItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // optString returns an empty string for absent keys, so the blank-title check also
                // catches banners that were saved without a title.
                val title = o.optString("title")
                val subtitle = o.optString("subtitle")
                val sponsor = o.optString("sponsorName")
                val link = o.optString("linkUrl")
                // Skip banners without a title or rejected by the content policy
                if (title.isBlank()) continue
                if (!OzaraBannerPolicy.isAllowed(title, subtitle, sponsor, link)) continue
                banners.add(
                    OzaraBannerItem(
                        id = o.optString("id").ifBlank { "banner_${i + 1}" },
                        imageUrl = o.optString("imageUrl"),
                        title = title,
                        subtitle = subtitle,
                        linkUrl = link,
                        sponsorName = sponsor,
                        active = o.optBoolean("active", true),
                        views = o.optLong("views", 0L),
                        clicks = o.optLong("clicks", 0L)
                    )
                )
            }
            // Caps the list at five again, which covers payloads stored with more entries.
            val safe = banners.take(5)
            OzaraTopBannerConfig(
                enabled = root.optBoolean("enabled", false) && safe.isNotEmpty(),
                autoPlay = root.optBoolean("autoPlay", true),
                slideDuration = root.optLong("slideDuration", 4000L),
                showTo = root.optString("showTo", "ALL"),
                banners = safe,
                updatedAtMs = root.optLong("updatedAtMs", 0L)
            )
        }.getOrNull()
    }

    /**
     * The bullets are copied into a JSONArray in order, blank ones included, and the loader
     * removes those later.
     */
    suspend fun saveAppUpdateCache(context: Context, update: AppUpdateConfig): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val bullets = JSONArray()
            update.whatsNewBullets.forEach { bullets.put(it) }
            val obj = JSONObject().apply {
                put("active", update.active)
                put("latestVersion", update.latestVersion)
                put("latestVersionCode", update.latestVersionCode)
                put("minRequiredVersion", update.minRequiredVersion)
                put("minRequiredVersionCode", update.minRequiredVersionCode)
                put("updateUrl", update.updateUrl)
                put("updateMessage", update.updateMessage)
                put("whatsNewBullets", bullets)
                put("isForceUpdate", update.isForceUpdate)
            }
            MobiChatDatabase.getInstance(context).localChatDao().upsertOzaraConfigCache(
                OzaraConfigCacheEntity(KEY_APP_UPDATE, obj.toString(), System.currentTimeMillis())
            )
        }
    }

    /**
     * Follows the same null rule as the other loaders: no row, a read error or bad JSON gives
     * null.
     */
    suspend fun loadAppUpdateCache(context: Context): AppUpdateConfig? = withContext(Dispatchers.IO) {
        val raw = runCatching {
            MobiChatDatabase.getInstance(context).localChatDao().getOzaraConfigCache(KEY_APP_UPDATE)?.payloadJson
        }.getOrNull() ?: return@withContext null
        runCatching {
            val json = JSONObject(raw)
            val arr = json.optJSONArray("whatsNewBullets") ?: JSONArray()
            // Blank entries are removed while order is kept; for example, ["Faster sync", "", " "]
            // yields ["Faster sync"].
            val bullets = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            // When "active" is missing the notice defaults to active, while isForceUpdate defaults
            // to false and both version codes default to 0.
            AppUpdateConfig(
                active = json.optBoolean("active", true),
                latestVersion = json.optString("latestVersion"),
                latestVersionCode = json.optLong("latestVersionCode", 0L),
                minRequiredVersion = json.optString("minRequiredVersion"),
                minRequiredVersionCode = json.optLong("minRequiredVersionCode", 0L),
                updateUrl = json.optString("updateUrl"),
                updateMessage = json.optString("updateMessage"),
                whatsNewBullets = bullets,
                isForceUpdate = json.optBoolean("isForceUpdate", false)
            )
        }.getOrNull()
    }
}
