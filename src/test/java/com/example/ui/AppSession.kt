package com.example.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.OliOtyaApplication
import com.example.data.local.MobiChatDatabase
import com.example.data.UserSessionStore
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app from its start: MainActivity signed in with the stand-in account, and the view model
 * it created for that user. Signing in another user gives that user's view model (one Firestore).
 */
class AppSession : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()

    init {
        // The local database is a process-wide singleton: an earlier test's copy (in its own data
        // folder) is closed once the app's start is done with it.
        runBlocking { (app as OliOtyaApplication).appScope.coroutineContext.job.children.forEach { it.join() } }
        MobiChatDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
            (field.get(null) as MobiChatDatabase?)?.close()
            field.set(null, null)
        }
        // So is the preferences store, bound to the first test's folder, whose one writer waits for
        // an earlier test's main thread: each session gets its own.
        dropPreferencesStore()
        // A second session in one test is a restart: the new store reads the file the old one wrote.
        (Class.forName("androidx.datastore.core.okio.OkioStorage").getDeclaredField("activeFiles")
            .apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val scope = CoroutineScope(Dispatchers.Main)

    fun signIn(uid: String, name: String = uid, email: String = "$uid@example.com"): MobiChatViewModel {
        System.setProperty("signin.account", "$uid,$email,$name")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
        val main = activity.get()
        runMainLooperUntil { UserSessionStore.session.value?.uid == uid }
        return ViewModelProvider(main.viewModelStore, main.chatViewModelFactory(uid))[uid, MobiChatViewModel::class.java]
    }

    /** Collects [flow] on the main thread until close; the latest value is returned. */
    fun <T> watch(flow: Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    /** Runs the main looper, its clock moving on by [stepMs] at a time, until [condition] holds (30 s at most). */
    fun waitFor(stepMs: Long = 100, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
    }

    /** Runs [block] on the main thread, as the screens do, and returns its result. */
    fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        scope.launch { result = runCatching { block() } }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    override fun close() {
        scope.cancel()
        activity.pause().stop().destroy()
        // The cleared view models' coroutines finish their cancellation on the main thread.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
        // As when the process ends, no session stays in memory (a next session's start would
        // otherwise show the signed-out user).
        UserSessionStore.currentSession(app)
        // A later test without a session starts from its own preferences, not this one's (e.g. the tab).
        dropPreferencesStore()
    }

    private fun dropPreferencesStore() =
        Class.forName("com.example.data.AppPreferencesKt").getDeclaredField("mobiChatDataStore\$delegate")
            .apply { isAccessible = true }.get(null)
            .let { d -> d.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(d, null) }
}
