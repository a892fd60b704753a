/*
 * Tests the admin console and the remote settings it publishes, on one Firestore and Firebase Auth
 * shared by every signed-in user. `signInAs` switches users by setting "signin.account" and
 * running the sign-in entry point. The owner is whoever signs in with the build's admin email.
 * `watch` turns a flow into a getter fed by a collector in `scope`. `publishedToAnotherUser` has
 * the owner write and then a different user observe until a predicate holds, so each setting is
 * checked from a non-owner's side. Several writes reset the local `OzaraAdminControlStore` right
 * after publishing, so a later check of that store passes only if it was refilled afterwards.
 */
package com.example.data

import com.example.BuildConfig
import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The admin console and the remote config it publishes, as the owner and other users see them. */
@RunWith(RobolectricTestRunner::class)
class MobiChatRepositoryAdminTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)
    /**
     * Collectors started by `watch` live here, and cancelling in `signOut` stops them between
     * tests.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun signOut() {
        scope.cancel()
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    /**
     * Any uid works, with the email derived from it unless one is given. The display name is
     * always "User <uid>".
     */
    private fun signInAs(uid: String, email: String = "$uid@example.com") {
        System.setProperty("signin.account", "$uid,$email,User $uid")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    private fun signInOwner() = signInAs("uid-owner", BuildConfig.OZARA_ADMIN_EMAIL)

    /**
     * The username is the uid with dashes made underscores, for example "uid-ann-a" becomes
     * "uid_ann_a". Onboarding leaves that user signed in.
     */
    private fun onboard(uid: String) {
        signInAs(uid)
        onMain { repo.saveProfileOnboarding(uid.replace('-', '_'), "User $uid", null, null, false, null) }.getOrThrow()
    }

    /**
     * The getter returns null until the flow's first emission, then always the latest value.
     */
    private fun <T> watch(flow: Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    /** The owner publishes with [write]; then another user signs in and [observe] shows it. */
    private fun <T> publishedToAnotherUser(user: String, write: suspend () -> Result<*>, observe: () -> Flow<T>, seen: (T) -> Boolean): T {
        signInOwner()
        onMain { write() }.getOrThrow()
        signInAs(user)
        val value = watch(observe())
        // Pumps the main looper until the other user's view satisfies `seen`. A null value counts
        // as not seen yet.
        runMainLooperUntil { value()?.let(seen) == true }
        return value()!!
    }

    @Test
    fun theOwnersAccountBecomesAdmin() {
        // The email is upper-cased, so the owner check is expected to ignore case.
        signInAs("uid-owner-1", BuildConfig.OZARA_ADMIN_EMAIL.uppercase())
        assertTrue(repo.isCurrentUserBootstrappedAdmin())
        val isAdminDoc = watch(repo.observeIsAdminDoc("uid-owner-1"))
        // Waits for an explicit false emission, not merely for null, before the admin document is
        // written.
        runMainLooperUntil { isAdminDoc() == false }
        onMain { repo.ensureBootstrappedAdminDoc() }
        runMainLooperUntil { isAdminDoc() == true }
        // Once bootstrapped, the owner appears in the list of admin uids.
        assertTrue("uid-owner-1" in onMain { repo.observeAdminUids().first() })
    }

    @Test
    fun adminListsVerifiesSuspendsAndDeletesUsersAndBlocksReadsAndDeletesGroups() {
        onboard("uid-ann-a"); onboard("uid-ben-a")
        // The chat and messages are written while Ben is still signed in from onboarding.
        // Timestamps of 1 s and 2 s fix the order m1, m2 expected below.
        val chat = repo.db.collection("chats").document("chat-admin-a")
        onMain {
            chat.set(mapOf("chatType" to "GROUP", "title" to "Admins", "memberUids" to listOf("uid-ann-a", "uid-ben-a"),
                "updatedAt" to FieldValue.serverTimestamp())).await()
            listOf("m1" to 1L, "m2" to 2L).forEach { (id, at) ->
                chat.collection("messages").document(id).set(mapOf("senderId" to "uid-ann-a", "ciphertextB64" to "C-$id",
                    "createdAt" to com.google.firebase.Timestamp(at, 0))).await()
            }
        }
        signInOwner()
        val users = watch(repo.observeAllUsersForAdmin("uid-owner"))
        val chats = watch(repo.observeAllChatsForAdmin("uid-owner"))
        // Both lists update independently, so the loop waits until each holds the seeded data.
        runMainLooperUntil { users()?.map { it.userId }?.containsAll(listOf("uid-ann-a", "uid-ben-a")) == true && chats()?.any { it.id == "chat-admin-a" } == true }
        assertEquals(listOf("m1", "m2"), onMain { repo.observeChatMessagesForAdmin("chat-admin-a").first() }.map { it.id })
        val counts = onMain { repo.fetchRealAdminCounts() }
        // Counts are lower bounds because other tests add users and chats to the same store.
        assertTrue(counts.errorMessage == null && counts.totalUsers >= 2 && counts.totalChats >= 1)
        assertTrue(onMain { repo.checkFirestoreConnection() }.let { it.isConnected == true && it.isFirebaseSignedIn })

        onMain { repo.adminSetBlackStar("uid-ann-a", true) }.getOrThrow()
        onMain { repo.adminSetAccountStatus("uid-ben-a", "SUSPENDED") }.getOrThrow()
        onMain { repo.adminSetGroupBlocked("chat-admin-a", true) }.getOrThrow()
        // The star and the block are waited for, because they arrive through the watched flows.
        runMainLooperUntil { users()!!.single { it.userId == "uid-ann-a" }.verifiedBlackStar && chats()!!.single { it.id == "chat-admin-a" }.blocked }
        assertEquals("SUSPENDED", users()!!.single { it.userId == "uid-ben-a" }.accountStatus)
        // A suspended user is expected to be missing from the directory another user sees.
        signInAs("uid-cat-a")
        assertTrue(onMain { repo.observeActiveDirectory("uid-cat-a").first() }.none { it.userId == "uid-ben-a" })

        signInOwner()
        onMain { repo.adminDeleteUser("uid-ann-a") }.getOrThrow()
        onMain { repo.adminDeleteGroup("chat-admin-a") }.getOrThrow()
        // Deleting the group also empties its messages subcollection, as the check after it shows.
        runMainLooperUntil { users()!!.none { it.userId == "uid-ann-a" } && chats()!!.none { it.id == "chat-admin-a" } }
        assertTrue(onMain { chat.collection("messages").get().await() }.isEmpty)
    }

    @Test
    fun onlyTheOwnerOrAnAdminDocumentGrantsTheConsole() {
        onboard("uid-eve-r")
        signInAs("uid-mal-r")
        // A non-owner is not bootstrapped, and calling ensure is expected to create no admin
        // document.
        assertFalse(repo.isCurrentUserBootstrappedAdmin())
        onMain { repo.ensureBootstrappedAdminDoc() }
        val refused = onMain { repo.adminSetBlackStar("uid-eve-r", true) }.exceptionOrNull()
        // Firestore itself refuses the write, so the refusal surfaces as PERMISSION_DENIED.
        assertEquals(FirebaseFirestoreException.Code.PERMISSION_DENIED, (refused as FirebaseFirestoreException).code)
        val before = OzaraAdminControlStore.maintenance.value
        assertTrue(onMain { repo.adminSetMaintenanceConfig(ServiceMaintenanceConfig(isOffline = true)) }.isFailure)
        // A failed publish must leave the local maintenance state as it was.
        assertEquals(before, OzaraAdminControlStore.maintenance.value)
        // Without admin rights, reads come back empty, or as an error message for the counts,
        // rather than throwing.
        assertTrue(onMain { repo.observeAllUsers().first() }.isEmpty())
        assertTrue(onMain { repo.observeChatMessagesForAdmin("any").first() }.isEmpty())
        assertTrue(onMain { repo.fetchRealAdminCounts() }.errorMessage != null)
        assertFalse(onMain { repo.observeIsAdminDoc("uid-mal-r").first() })
        assertFalse(onMain { repo.fetchUserById("uid-eve-r") }!!.verifiedBlackStar)

        // an admin document, written on the backend, makes another user admin
        onMain { repo.db.collection("admins").document("uid-mal-r").set(mapOf("uid" to "uid-mal-r")).await() }
        // The same call refused earlier now succeeds, because the admin document exists for this
        // uid.
        onMain { repo.adminSetBlackStar("uid-eve-r", true) }.getOrThrow()
        assertTrue(onMain { repo.fetchUserById("uid-eve-r") }!!.verifiedBlackStar)
    }

    @Test
    fun maintenanceModeReachesEveryUser() {
        val cfg = ServiceMaintenanceConfig(isOffline = true, message = "Back at noon", offlineUntilMs = 99L, allowExtend = true, updatedAtMs = 5L)
        // Resetting the store right after the write means the final equality shows the other
        // user's session reloaded the config.
        publishedToAnotherUser("uid-u-m", { repo.adminSetMaintenanceConfig(cfg).also { OzaraAdminControlStore.updateMaintenance(app, ServiceMaintenanceConfig()) } },
            { repo.observeMaintenanceConfig() }) { it == cfg }
        assertEquals(cfg, OzaraAdminControlStore.maintenance.value)
    }

    @Test
    fun countryBlockingReachesEveryUser() {
        val cfg = CountryControlConfig(setOf("KE", "TZ"), 7L)
        publishedToAnotherUser("uid-u-c", { repo.adminSetCountryControl(cfg).also { OzaraAdminControlStore.updateCountryControl(app, CountryControlConfig()) } },
            { repo.observeCountryControl() }) { it == cfg }
        // The disabled country codes are expected back in the local store after it was reset to
        // the default.
        assertEquals(setOf("KE", "TZ"), OzaraAdminControlStore.countryControl.value.disabledCountryCodes)
    }

    @Test
    fun userExpiryAndCountryReachTheUser() {
        // The expiry is epoch milliseconds, keyed by uid, and is published together with a per-uid
        // country code.
        val expiry = mapOf("uid-u-e" to 1_900_000_000_000L)
        publishedToAnotherUser("uid-u-e", { repo.adminSaveDirectoryMeta(expiry, mapOf("uid-u-e" to "UG")).also { OzaraAdminControlStore.updateDirectoryMeta(app, emptyMap(), emptyMap()) } },
            { repo.observeAdminDirectoryMeta() }) { it.first == expiry }
        assertEquals(1_900_000_000_000L, OzaraAdminControlStore.userExpiryMap.value["uid-u-e"])
        assertEquals("UG", OzaraAdminControlStore.userCountryMap.value["uid-u-e"])
    }

    @Test
    fun tvChannelOverridesReachEveryUser() {
        val added = TvChannel("custom_tv_1", "Local News", url = "http://127.0.0.1/live.m3u8", category = TvCategory.UGANDA, country = "Uganda")
        publishedToAnotherUser("uid-u-t", { repo.adminSaveTvChannelOverrides(listOf(added), setOf("hls_kbs_tv")) },
            { repo.observeTvChannelOverrides() }) { it.first == listOf(added) }
        val active = LiveTvCatalog.activeChannelsFlow.value
        // The overrides reach the live TV catalogue. The added channel becomes active and the
        // hidden id drops out.
        assertTrue(added in active && active.none { it.id == "hls_kbs_tv" })
    }

    @Test
    fun pricingReachesEveryUserAndIsCached() {
        val cfg = OzaraPricingConfig(paymentEnabled = true, freeDays = 7, priceUGXMonthly = 7_000L, momoNumber = "+256700000111")
        val seen = publishedToAnotherUser("uid-u-p", { repo.adminSavePricingConfig(cfg) }, { repo.observePricingConfig() }) { it.priceUGXMonthly == 7_000L }
        // Saving stamps updatedAtMs, so it is zeroed before comparing with what was written.
        assertEquals(cfg, seen.copy(updatedAtMs = 0L))
        // Observing the pricing also caches it locally, readable without Firestore.
        assertEquals(7_000L, onMain { OzaraConfigCacheStore.loadPricingCache(app) }?.priceUGXMonthly)
    }

    @Test
    fun topBannersReachEveryUserAndCountViewsAndClicks() {
        val cfg = OzaraTopBannerConfig(enabled = true, banners = listOf(OzaraBannerItem(id = "b-top", title = "Big sale", linkUrl = "https://shop.example")))
        val banners = publishedToAnotherUser("uid-u-b", { repo.adminSaveTopBannerConfig(cfg) }, { repo.observeTopBannerConfig() }) { it.banners.any { b -> b.id == "b-top" } }
        assertTrue(banners.enabled)
        // One view and two clicks are sent as the non-owner. The banner's counters are then
        // awaited as 1 and 2.
        onMain { repo.recordBannerStat("b-top", clicked = false) }
        repeat(2) { onMain { repo.recordBannerStat("b-top", clicked = true) } }
        val stats = watch(repo.observeTopBannerConfig())
        runMainLooperUntil { stats()?.banners?.single()?.let { it.views == 1L && it.clicks == 2L } == true }
    }

    @Test
    fun anAppUpdateReachesEveryUserUntilItIsRemoved() {
        // The observed config may be null before publishing, hence the safe call in the predicate
        // and the `!!` on the result.
        val update = publishedToAnotherUser("uid-u-a", { repo.adminPublishAppUpdateConfig("2.0", 42, "2.0", 42, "https://drive.example/app", "Faster", listOf("Faster"), true) },
            { repo.observeAppUpdateConfig() }) { it?.latestVersionCode == 42L }!!
        assertEquals(listOf("2.0", "https://drive.example/app", "Faster"), listOf(update.latestVersion, update.updateUrl, update.whatsNewBullets.single()))
        assertTrue(update.isForceUpdate && update.minRequiredVersionCode == 42L)
        // This watcher stays active while the owner signs back in and removes the update, and it
        // is expected to fall back to null.
        val config = watch(repo.getAppUpdateConfig())
        runMainLooperUntil { config() != null }
        signInOwner()
        onMain { repo.adminRemoveAppUpdateConfig() }.getOrThrow()
        runMainLooperUntil { config() == null }
    }

    @Test
    fun aTargetedNotificationAndAnnouncementReachEveryUser() {
        // The payload targets a single user by uid, and the user signing in later must receive it
        // unchanged.
        val payload = TargetedNotificationPayload("alert_1", "USER", "", "uid-u-n", "Hello", "Your account was extended", 11L)
        publishedToAnotherUser("uid-u-n", {
            // The announcement is pushed inside the owner's write step, so it carries the owner's
            // uid as author.
            repo.adminSendTargetedNotification(payload).also { repo.adminPushAnnouncement("Hello", "For everyone", "ALERT").getOrThrow() }
        }, { repo.observeTargetedNotification() }) { it == payload }
        val announcements = onMain { repo.observeAnnouncements("uid-u-n").first() }
        val mine = announcements.single { it.body == "For everyone" }
        assertTrue(mine.priority == "ALERT" && mine.authorId == "uid-owner")
        onMain { repo.db.collection("announcements").document(mine.id).delete().await() } // other tests count the announcements
    }
}
