/*
 * Starts MainActivity under Robolectric and checks that the sign-in screen's title and Google
 * button are shown. It pins three generated resource ids to fixed values and reads the Firestore
 * database id string through the activity, then runs the activity through pause, stop and destroy.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsInTheAppTheme() {
        // setup() drives the activity through create, start and resume, so its Compose content
        // exists before the empty compose rule queries nodes.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = running.get()
        compose.onNodeWithText("OZARA+").assertExists()
        compose.onNodeWithText("Sign in with Google").assertExists()
        // ids that the first commit's code was built against (res/values/public.xml)
        assertEquals(2131230919, R.drawable.ic_notif_mobichat)
        assertEquals(2131296263, R.font.roboto)
        assertEquals(2131820672, R.string.firestore_database_id)
        assertEquals("(default)", activity.getString(R.string.firestore_database_id))
        running.pause().stop().destroy()
    }
}
