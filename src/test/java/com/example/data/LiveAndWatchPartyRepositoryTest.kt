/*
 * Runs one watch party through its whole life on the main dispatcher. A collector launched in
 * `scope` keeps the latest list of parties. `runMainLooperUntil` pumps the main looper until that
 * list shows the start and then the end. Single reads use `first()` on the per-party flows. The
 * scope is cancelled after the test so the collector does not outlive it.
 */
package com.example.data

import com.example.onMain
import com.example.runMainLooperUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveAndWatchPartyRepositoryTest {
    /**
     * The collector runs on the Robolectric main looper, so it only advances while the test pumps
     * that looper.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun stop() = scope.cancel()

    /**
     * The same uid fills both id and userId, so membership lists can be compared as plain uid
     * strings.
     */
    private fun user(uid: String) = UserPublic(id = uid, userId = uid, username = uid, displayName = "User $uid")

    @Test
    fun aWatchPartyStartsSyncsTakesCommentsAndEnds() {
        val live = LiveAndWatchPartyRepository(RuntimeEnvironment.getApplication())
        var parties: List<WatchParty>? = null
        scope.launch { live.observeWatchParties().collect { parties = it } }
        val party = onMain { live.startWatchParty(user("uid-host-w"), " Derby ", "TV_CHANNEL", "http://127.0.0.1/derby.m3u8", "ch1", "hls") }.getOrThrow()
        // The title was given as " Derby ", so waiting for "Derby" also checks trimming.
        runMainLooperUntil { parties?.singleOrNull()?.title == "Derby" }

        onMain { live.joinOrLeaveWatchParty(party, user("uid-guest-w"), joining = true) }
        onMain { live.syncWatchPartyPlayback(party.id, paused = true, positionMs = 61_000L) }
        onMain { live.sendWatchPartyComment(party.id, user("uid-guest-w"), " Goal! ") }.getOrThrow()
        val seen = onMain { live.observeWatchParty(party.id).first() }!!
        // Pause state and position come from the sync call. The host is listed first as the
        // starter, and the guest is appended on joining.
        assertTrue(seen.paused && seen.positionMs == 61_000L && seen.watchingUids == listOf("uid-host-w", "uid-guest-w"))
        // The comment " Goal! " is expected stored trimmed.
        assertEquals(listOf("Goal!"), onMain { live.observeWatchPartyComments(party.id).first() }.map { it.text })

        onMain { live.endWatchParty(party.id) }.getOrThrow()
        // Ending removes the party from the list, and the single-party flow then emits null.
        runMainLooperUntil { parties!!.isEmpty() }
        assertNull(onMain { live.observeWatchParty(party.id).first() })
    }
}
