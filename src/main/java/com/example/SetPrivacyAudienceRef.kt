/*
 * Adapts the view model into a (String, PrivacyAudience) function that passes both values in order
 * to setPrivacyAudience.
 */
package com.example

import com.example.data.PrivacyAudience
import com.example.ui.MobiChatViewModel

internal class SetPrivacyAudienceRef(private val receiver: MobiChatViewModel) : Function2<String, PrivacyAudience, Unit> {

    override fun invoke(fieldKey: String, audience: PrivacyAudience) {

        receiver.setPrivacyAudience(fieldKey, audience)

    }

}
