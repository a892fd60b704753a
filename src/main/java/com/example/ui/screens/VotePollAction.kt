/*
 * Binds a poll-vote callback to one message by supplying that message's id with each vote.
 */
package com.example.ui.screens

import com.example.data.EncryptedMessage

class VotePollAction(
    private val onVotePoll: (String, Int, Boolean) -> Unit,
    private val rawMsg: EncryptedMessage
) : (Int, Boolean) -> Unit {
    /**
     * The option index and the multiple-choice flag pass through unchanged.
     */
    override fun invoke(optIdx: Int, allowMult: Boolean) { onVotePoll(rawMsg.id, optIdx, allowMult) }
}
