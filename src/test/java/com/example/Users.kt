package com.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.UserPublic
import com.example.data.UserSessionStore
import com.example.data.loadChatRoom
import com.example.data.openOrCreateDirectChat
import com.example.data.sendEncryptedMessage
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Two or more users of the one Firestore stand-in, each signing in on this device in turn. */
object Users {
    private val app get() = RuntimeEnvironment.getApplication()

    fun signInAs(uid: String, name: String) {
        System.setProperty("signin.account", "$uid,$uid@example.com,$name")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    /** A signed-up user as the directory shows them, with their identity key. */
    fun onboard(repo: MobiChatRepository, uid: String, name: String): UserPublic {
        signInAs(uid, name)
        onMain { repo.saveProfileOnboarding(uid.replace("-", "_"), name, null, null, false, null) }.getOrThrow()
        return onMain { repo.fetchUserById(uid) }!!
    }

    /** [from] opens the direct chat with [to] and sends [text]; the chat. */
    fun send(repo: MobiChatRepository, from: UserPublic, to: UserPublic, text: String): ChatRoom {
        signInAs(from.userId, from.displayName)
        val chat = onMain { repo.loadChatRoom(repo.openOrCreateDirectChat(to).getOrThrow()) }!!
        onMain { repo.sendEncryptedMessage(chat, from, to, listOf(to), "TEXT", text) }.getOrThrow()
        return chat
    }

    /**
     * WorkManager as the app's androidx-startup provider makes it on a device, with the default
     * configuration (Robolectric creates no content providers, and names the process otherwise),
     * on a validated network as a phone online has; a new one for each test.
     */
    fun startWorkManager() {
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().setDefaultProcessName(app.packageName).build()))
    }
}
