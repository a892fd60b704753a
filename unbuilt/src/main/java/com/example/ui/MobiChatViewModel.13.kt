/*
 * Drives contact discovery and chat creation for the UI through shared MutableStateFlows.
 * scanContacts runs on the IO dispatcher: it reads device contacts, hashes them together with
 * saved contacts, matches the hashes against the directory and hands any matches to
 * SavedContactsStore. The chat methods call the repository. On success they record the chat id in
 * _activeChatId and then invoke the caller's callback, and on failure they write a readable
 * message to _feedbackMessage. The longer operations keep a key in _busyOperations while they run.
 */
package com.example.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ContactsScanner
import com.example.data.MobiChatRepository
import com.example.data.SavedContactsStore
import com.example.data.UserPublic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appContext: Context
) : ViewModel() {

    /**
     * Null until a chat is opened or created, then holds the id of the most recent successful one.
     */
    private val _activeChatId = MutableStateFlow<String?>(null)

    /**
     * Replaced as a whole list on every scan, not merged with earlier results.
     */
    private val _rawDeviceContacts = MutableStateFlow<List<ContactsScanner.RawDeviceContact>>(emptyList())

    // User-facing feedback message
    private val _feedbackMessage = MutableStateFlow("")

    // Busy indicators
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    fun scanContacts() {

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Runs for the current user's id before any hashing or syncing starts.
                SavedContactsStore.load(appContext, getCurrentUserId())
                // The same dial code is used to normalise device numbers and as the fallback for
                // saved contacts that store none.
                val dial = defaultCountryDial()

                // 1. Read the device contacts and put them into the raw device contacts holder
                val entries = ContactsScanner.extractDeviceContactEntries(appContext, dial)
                _rawDeviceContacts.value = entries

                // 2. Hash saved contacts, falling back to the default dial code when none is stored
                val savedHashes = getSavedContacts().value.flatMap { saved ->
                    ContactsScanner.hashVariantsForPhone(saved.phoneDisplay, saved.countryDial.ifBlank { dial })
                }

                // 3. Extract all hashed variants from the device and append the saved hashes
                val allLocalHashes = (entries.flatMap { contact -> contact.hashVariants } + savedHashes).distinct()

                // 4. Match them against the directory
                if (allLocalHashes.isNotEmpty()) {
                    // Runs only when there is at least one hash, so an empty directory query is
                    // never made.
                    val matchedUsers = repository.matchPhoneHashesInDirectory(allLocalHashes)
                    if (matchedUsers.isNotEmpty()) {
                        // 5. Store the matched users with the saved contacts
                        SavedContactsStore.syncMatchedUsers(
                            appContext, 
                            getCurrentUserId(), 
                            matchedUsers, 
                            dial
                        )
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling viewModelScope still stops the coroutine instead of
                // being swallowed by the general catch below.
                throw ce
            } catch (e: Exception) {
                // Other failures are only logged, and no feedback message is set for the user.
                Log.w("MobiChatVM", "Contact scan skipped: ${e.message}")
            }
        }
    }

    /** Opens or creates a 1:1 chat with the given peer. */
    fun openDirectChat(peer: UserPublic, onOpened: (String) -> Unit) {
        viewModelScope.launch {
            // The active chat id is set before onOpened runs, so observers already see it when the
            // callback fires.
            repository.openOrCreateDirectChat(peer).onSuccess { chatId ->
                _activeChatId.value = chatId
                onOpened(chatId)
            }.onFailure { e ->
                _feedbackMessage.value = sanitizeError(e, "Could not open chat")
            }
        }
    }

    /**
     * The label and callback have defaults, so a caller can pass only the query.
     */
    fun startChatByPhoneOrName(query: String, labelOverride: String = "", onOpened: (String) -> Unit = {}) {
        viewModelScope.launch {
            val key = "start_phone_chat"
            _busyOperations.value += key
            try {
                repository.startChatByPhoneOrName(query, labelOverride).onSuccess { chatId ->
                    _activeChatId.value = chatId
                    onOpened(chatId)
                }.onFailure { e ->
                    val msg = e.message ?: ""
                    // For example, a failure message "NOT_ON_OZARA:Book club" is shown as "Book
                    // club is not using OZARA+ yet — Add Contact & Invite!".
                    _feedbackMessage.value = if (msg.startsWith("NOT_ON_OZARA:")) {
                        "${msg.removePrefix("NOT_ON_OZARA:")} is not using OZARA+ yet — Add Contact & Invite!"
                    } else {
                        sanitizeError(e, "Enter a phone number or group name")
                    }
                }
            } finally {
                _busyOperations.value -= key
            }
        }
    }

    fun createGroup(
        title: String,
        members: List<String>,
        groupColorHex: String,
        isPublic: Boolean,
        onCreated: (String) -> Unit
    ) {
        viewModelScope.launch {
            val key = "create_group"
            _busyOperations.value += key
            try {
                // The fourth argument is always an empty string here.
                repository.createGroupChat(title, members, groupColorHex, "", isPublic).onSuccess { chatId ->
                    _activeChatId.value = chatId
                    // The success message is set before onCreated, so it is already in place when
                    // the caller navigates.
                    _feedbackMessage.value = "Group created!"
                    onCreated(chatId)
                }.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Failed to create group")
                }
            } finally {
                _busyOperations.value -= key
            }
        }
    }

}
