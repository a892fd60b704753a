/*
 * Turns the view model's group event RSVP toggle into a function value that takes the event ID.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleGroupEventRsvpFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(eventId: String) {
        receiver.toggleGroupEventRsvp(eventId)
    }
}
