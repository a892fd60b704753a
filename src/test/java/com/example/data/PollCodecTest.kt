/*
 * Round-trips polls through PollCodec. A round trip trims the question and the options and keeps
 * the multiple-choice flag. Decoding drops blank options and keeps at most eight. It returns null
 * for a single non-blank option, a blank question or text that is not a poll.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PollCodecTest {
    @Test
    fun pollEncodesAndDecodes() {
        val raw = PollCodec.encode(" Best time? ", listOf("Morning", " Evening "), allowMultiple = true)
        assertEquals(PollPayload("Best time?", listOf("Morning", "Evening"), true), PollCodec.decode(raw))
    }

    @Test
    fun blankOptionsDropCapIsEightAndBadPollsDecodeToNull() {
        val options = listOf(" ", "a", "b", "", "c", "d", "e", "f", "g", "h", "i")
        // Eleven options go in and two are blank, so nine remain; the first eight are kept and "i"
        // is lost.
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "g", "h"), PollCodec.decode(PollCodec.encode("q", options))!!.options)
        assertNull(PollCodec.decode(PollCodec.encode("q", listOf("only", " "))))
        assertNull(PollCodec.decode(PollCodec.encode("  ", listOf("a", "b"))))
        assertNull(PollCodec.decode("not json"))
    }
}
