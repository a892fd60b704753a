/*
 * Decoded poll returned by PollCodec.decode; single-choice unless the flag is set.
 */
package com.example.data

data class PollPayload(val question: String, val options: List<String>, val allowMultiple: Boolean = false)
