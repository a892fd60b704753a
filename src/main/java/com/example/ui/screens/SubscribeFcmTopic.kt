/*
 * Hands each topic name to the view model's FCM topic subscription, one call per invocation.
 */
package com.example.ui.screens

import com.example.ui.MobiChatViewModel

class SubscribeFcmTopic(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(topic: String) {
        viewModel.subscribeFcmTopic(topic)
    }
}
