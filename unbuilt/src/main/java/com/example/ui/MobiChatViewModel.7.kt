/*
 * Runs a chat screen's background work: it looks up peers that have no public key, runs debounced
 * directory and admin user searches, tracks network state to flush the pending outbox, and turns
 * cinema application and movie updates into one-time notifications. All coroutines run in
 * viewModelScope, so they end when the model is cleared, and onCleared also unregisters the
 * network callback saved by startConnectivityMonitor. Each start method launches new collectors,
 * so calling one twice runs its work twice. Cinema notifications are de-duplicated through a
 * private SharedPreferences file, whose stored keys mark what was already pushed and persist
 * across restarts.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.CinemaRepository
import com.example.data.MobiChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Members declared elsewhere in the class and used here:
//   public final String getCurrentUserId()
//   public final boolean isBootstrappedAdmin()
//   public final StateFlow getChatsState()
//   public final StateFlow getStatuses()
//   public final StateFlow getChatRequests()
//   public final StateFlow getMyCinemaApplications()
//   public final StateFlow getAllActiveCinemaMovies()
class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appContext: Context,
    val currentUserId: String,
    private val cinemaRepository: CinemaRepository
) : ViewModel() {

    private val triedPeersLookup = mutableSetOf<String>()

    /**
     * Watches chats, inbox requests and statuses for entities whose peer record
     * we don't yet have, and looks each of them up once.
     */
    fun startPeerHydrationMonitor() {
        // Runs on IO because fetchUserById is called inside collect. combine emits whenever any of
        // the three flows emits, once each has emitted at least once; statuses only triggers a
        // recount, and its value is ignored.
        viewModelScope.launch(Dispatchers.IO) {
            combine(
                chatsState,
                chatRequests,
                statuses
            ) { chats, requests, _ ->
                val unknown = mutableSetOf<String>()
                // A chat counts as unknown when it is a direct chat or its id starts with
                // "group_", it has no peer public key, and its contactId is longer than 20
                // characters. For example, a 28-character id with a null key is added.
                chats.forEach { c ->
                    if ((!c.isGroup || c.contactId.startsWith("group_")) && c.peerPublicKey.isNullOrBlank() &&
                        c.contactId.length > 20) {
                        unknown += c.contactId
                    }
                }
                requests.forEach { u ->
                    if (u.publicKey.isNullOrBlank()) {
                        unknown += u.id
                    }
                }
                // Because the result is a set, an id that appears in both chats and requests is
                // fetched only once.
                unknown
            }
                .collect { unknownIds ->
                    unknownIds.forEach { id ->
                        if (id !in triedPeersLookup) {
                            // The id is marked before the suspending fetch, so later emissions
                            // skip it while it stays in the set. A null result removes it again,
                            // so the next emission of the combined flows retries it.
                            triedPeersLookup += id
                            val fetched = repository.fetchUserById(id)
                            if (fetched == null) {
                                // Remove from triedPeers so avatars/usernames can retry if they show up in a different format later
                                triedPeersLookup -= id
                            }
                        }
                    }
                }
        }
    }

    // Directory search state
    private val _searchDirectoryResults = MutableStateFlow<List<com.example.data.UserPublic>>(emptyList())
    /**
     * Holds the pending search so that the next keystroke can cancel it.
     */
    private var directorySearchJob: Job? = null

    /**
     * The old job is cancelled first. With "ab" then "abc" typed within 280 ms, the first job dies
     * during its delay and only "abc" reaches the repository.
     */
    fun searchDirectoryUsers(query: String) {
        directorySearchJob?.cancel()
        // A query of " a " trims to "a", which has length 1, so the results are cleared and
        // nothing is launched.
        val q = query.trim()
        if (q.length < 2) {
            _searchDirectoryResults.value = emptyList()
            return
        }
        directorySearchJob = viewModelScope.launch {
            delay(280) // debounce typing
            val results = repository.searchDirectoryUsers(q, isAdmin = false)
            _searchDirectoryResults.value = results
        }
    }

    // ==========================================
    // ADMIN SEARCH
    // ==========================================
    private var adminSearchJob: Job? = null
    private val _adminSearchResults = MutableStateFlow<List<com.example.data.UserPublic>>(emptyList())
    /**
     * Works like the directory search but passes isAdmin = true and keeps its own job and results,
     * so the two searches never cancel each other.
     */
    fun searchAdminUsers(query: String) {
        adminSearchJob?.cancel()
        val q = query.trim()
        if (q.length < 2) {
            _adminSearchResults.value = emptyList()
            return
        }
        adminSearchJob = viewModelScope.launch {
            delay(280) // debounce
            val fetched = repository.searchDirectoryUsers(q, isAdmin = true)
            _adminSearchResults.value = fetched
        }
    }

    /**
     * Starts as true, so readers see the device as connected until startConnectivityMonitor runs
     * its first check.
     */
    private val _isNetworkConnected = MutableStateFlow(true)
    /**
     * Kept so that onCleared can unregister this same callback object.
     */
    private var networkCallbackRef: android.net.ConnectivityManager.NetworkCallback? = null
    fun startConnectivityMonitor() {
        try {
            // If the service can't be obtained, the method returns without registering anything
            // and the flag keeps its value.
            val cm = appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
            val activeNetwork = cm.getNetworkCapabilities(cm.activeNetwork)
            // The device counts as connected only when the active network reports internet
            // capability. A null network or null capabilities give false.
            _isNetworkConnected.value = activeNetwork?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            if (_isNetworkConnected.value) {
                flushPendingOutboxNow()
            }

            val callback = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    _isNetworkConnected.value = true
                    // Every newly available network triggers an outbox flush.
                    flushPendingOutboxNow()
                }
                override fun onLost(network: android.net.Network) {
                    // onLost reports only the lost network, and another network may still be the
                    // default, so the state is recomputed from the current active network rather
                    // than set to false.
                    _isNetworkConnected.value = cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                }
            }
            // If any step throws, the empty catch leaves the flag as last set and stores no
            // callback.
            cm.registerDefaultNetworkCallback(callback)
            networkCallbackRef = callback
        } catch (e: Exception) {}
    }

    fun flushPendingOutboxNow() {
        // Each call launches its own coroutine, so rapid reconnects can start overlapping flushes.
        viewModelScope.launch(Dispatchers.IO) {
            repository.flushPendingOutboxMessages()
        }
    }

    /**
     * Unregisters the callback saved at registration. Failures are ignored, and nothing happens if
     * the monitor was never started.
     */
    public override fun onCleared() {
        super.onCleared()
        try {
            networkCallbackRef?.let { cb ->
                val cm = appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                cm?.unregisterNetworkCallback(cb)
            }
        } catch (e: Exception) {}
    }

    fun startCinemaNotificationObservers() {
        // The keys are "<appId>:<status>", "chat:<movieId>" and "<appId>:new". A stored non-zero
        // timestamp means that notification was already pushed.
        val notifPrefs = appContext.getSharedPreferences("mobichat_notif_seen", android.content.Context.MODE_PRIVATE)
        
        // 1. Clean up old cinema notifications
        viewModelScope.launch(Dispatchers.IO) {
            // Runs concurrently with the observers below and is not guaranteed to finish before
            // they push.
            cinemaRepository.cleanupOldNotifications(currentUserId, isBootstrappedAdmin)
        }

        // Observer 1: Own application status notifications
        viewModelScope.launch(Dispatchers.Default) {
            // catch logs the error, and this observer then stops for good; it is not restarted.
            myCinemaApplications.catch { e -> android.util.Log.e("MobiChatViewModel", "[Notif] App flow failed: ${e.message}") }.collect { apps ->
                apps.forEach { app ->
                    if (app.status == "active" || app.status == "rejected") {
                        val stamp = app.createdAtMs ?: System.currentTimeMillis()
                        // An app "a1" that becomes active gets the key "a1:active". If it is later
                        // rejected, "a1:rejected" is a separate key, so it notifies again.
                        val notifKey = "${app.id}:${app.status}"
                        // A value stored under this key with another type throws
                        // ClassCastException. The entry is removed and the app is treated as not
                        // yet notified.
                        val existing = try {
                            notifPrefs.getLong(notifKey, 0L)
                        } catch (e: ClassCastException) {
                            notifPrefs.edit().remove(notifKey).apply()
                            0L
                        }
                        if (existing == 0L) {
                            notifPrefs.edit().putLong(notifKey, stamp).apply()
                            val title = if (app.status == "active") "Заявка одобрена" else "Заявка отклонена"
                            val body = if (app.status == "active") {
                                "Ваша заявка на кинопоказ озвучки \"${app.movieTitle}\" была одобрена администратором Studio Example."
                            } else {
                                // A rejection uses the admin's reason when one is present.
                                app.adminReason ?: "Администратор Studio Example отклонил вашу заявку на кинопоказ."
                            }
                            repository.pushCinemaNotification(currentUserId, title, body, app.status, app.id, stamp)
                        }
                    }
                }
            }
        }

        // Observer 2: Movie announcements channels (rooms and DMs)
        viewModelScope.launch(Dispatchers.Default) {
            // Pairs each upcoming or running movie with an existing chat for its channel, and
            // re-evaluates whenever either the movies or the chats change.
            combine(allActiveCinemaMovies, chatsState) { movies, chats ->
                movies.mapNotNull { movie ->
                    if (movie.status == "upcoming" || movie.status == "running") {
                        // A room movie maps to "group_<roomId>", so room 7 gives "group_7".
                        // Otherwise the movie maps to its creator's direct chat, unless the
                        // current user created it; in that case the channel is null and the movie
                        // is skipped.
                        val channelId = if (movie.roomId != null) {
                            "group_${movie.roomId}"
                        } else if (movie.createdBy != null && movie.createdBy != currentUserId) {
                            movie.createdBy
                        } else {
                            null
                        }
                        val live = channelId?.let { id -> chats.find { it.contactId == id } }
                        // A movie with no matching chat yet is skipped now and reconsidered when
                        // the chats emit again.
                        if (live != null) Pair(movie, live) else null
                    } else {
                        null
                    }
                }
            }
                .catch { e -> android.util.Log.e("MobiChatViewModel", "[Notif] Movie flow failed: ${e.message}") }
                .collect { matches ->
                    matches.forEach { (movie, live) ->
                        val reflectedTs = live.lastMessageTimestamp
                            .takeIf { it > 0L }
                            ?: movie.createdAtMs
                            ?: System.currentTimeMillis()
                        // The key depends only on the movie, so moving from upcoming to running
                        // does not notify a second time.
                        val chatKey = "chat:${movie.id}"
                        val existingChat = try {
                            notifPrefs.getLong(chatKey, 0L)
                        } catch (e: ClassCastException) {
                            notifPrefs.edit().remove(chatKey).apply()
                            0L
                        }
                        if (existingChat == 0L) {
                            notifPrefs.edit().putLong(chatKey, reflectedTs).apply()
                            val title = "Новое кино в просмотре"
                            val body = "\"${movie.title}\""
                            repository.pushCinemaNotification(currentUserId, title, body, "movie_new", movie.id, reflectedTs)
                        }
                    }
                }
        }

        // Observer 3: New application alerts for admins
        if (isBootstrappedAdmin) {
            // isBootstrappedAdmin is read once, when this method runs, to decide whether admins
            // get this observer.
            viewModelScope.launch(Dispatchers.Default) {
                cinemaRepository.observeAllCinemaApplicationsForAdmin().catch { e -> android.util.Log.e("MobiChatViewModel", "[Notif] Admin flow failed: ${e.message}") }.collect { allApps ->
                    allApps.forEach { app ->
                        if (app.status == "pending") {
                            val stamp = app.createdAtMs ?: System.currentTimeMillis()
                            val notifKey = "${app.id}:new"
                            val existing = try {
                                notifPrefs.getLong(notifKey, 0L)
                            } catch (e: ClassCastException) {
                                notifPrefs.edit().remove(notifKey).apply()
                                0L
                            }
                            if (existing == 0L) {
                                notifPrefs.edit().putLong(notifKey, stamp).apply()
                                // Passes null as the user and notifies once per pending
                                // application, keyed "<appId>:new".
                                repository.pushCinemaNotification(null, "Новая заявка на кинопоказ", "Пользователь \"@${app.username}\" подал заявку на озвучку кинопоказа.", "new_app", app.id, stamp)
                            }
                        }
                    }
                }
            }
        }
    }

}
