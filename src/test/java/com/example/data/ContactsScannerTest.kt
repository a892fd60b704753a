/*
 * Tests contact scanning under Robolectric, where a stub content provider stands in for the
 * device's phone book. The provider is registered under the contacts authority and answers every
 * query with the rows held in the companion's `rows` list. The test therefore sets `rows` before
 * the scanner queries. The first test checks which device contacts survive and how they are
 * matched to directory users by phone hash. The second test checks phone normalisation, dial-code
 * formatting and hash variants, and that a saved contact takes over a device contact with the same
 * number.
 */
package com.example.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsScannerTest {
    /** The device's phone book: rows of (display name, number). */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Projection, selection, arguments and sort order are all ignored, so every query returns
         * every row under the two columns named here.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                // Reads the companion list when the query runs, not when the provider is built.
                rows.forEach { addRow(arrayOf(it.first, it.second)) }
            }
        /**
         * The rest of the provider contract is stubbed: no MIME type, no inserts, and zero rows
         * changed on delete or update.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun deviceContactsMatchDirectoryUsersByPhoneHash() {
        // "Amy" has a two-digit number. "Zed Again" is Zed Local's number written with the country
        // code. Neither is expected in the result.
        rows = listOf("Zed Local" to "0712 345 678", "Amy" to "12", "Zed Again" to "+256712345678", "Bea" to "0788 000 111")
        // Registering under "com.android.contacts" routes the scanner's phone-number queries
        // through the content resolver to this stub.
        Robolectric.buildContentProvider(PhoneBook::class.java).create("com.android.contacts")
        // Zed's hash comes from the spaced international form, so a match shows that "0712 345
        // 678" was brought to the same +256 digits before hashing.
        val zed = UserPublic(userId = "u-zed", phoneHash = ContactsScanner.hashPhoneNumber("+256 712 345 678"))
        // The second user has no phone hash, so it can match no contact.
        val found = ContactsScanner.scanDeviceContacts(ctx, listOf(zed, UserPublic(userId = "u-none")))
        // Results keep the provider's row order, and Bea stays in the list even with no matching
        // user.
        assertEquals(listOf("Zed Local", "Bea"), found.map { it.contactName })
        assertEquals("u-zed", found[0].matchedUser?.userId)
        assertNull(found[1].matchedUser)
    }

    @Test
    fun phoneFormsAndSavedContactsRules() {
        // Ten digits with no country code are expected to gain a leading 1.
        assertEquals("15551234567", ContactsScanner.normalizePhoneToE164Digits("(555) 123-4567"))
        // A leading 0 is expected to be replaced by the +256 dial code. A leading 00 is expected
        // to become "+", keeping the digits after it.
        assertEquals("+256712345678", ContactsScanner.formatWithCountryDial("0712 345 678"))
        assertEquals("+44207", ContactsScanner.formatWithCountryDial("0044 207"))
        // A six-digit number is expected to yield no hashes at all.
        assertTrue(ContactsScanner.hashVariantsForPhone("123456").isEmpty())
        val bea = UserPublic(userId = "u-bea", phoneHash = ContactsScanner.hashPhoneNumber("+254700111222"))
        // The saved contact stores the local form with a separate +254 dial code, which together
        // equal the device number.
        val saved = LocalAddedContact("c1", "Bea (saved)", "0700 111 222", "h1", countryDial = "+254")
        val device = ContactsScanner.RawDeviceContact("Bea phone", "+254700111222", ContactsScanner.hashPhoneNumber("+254700111222"))
        val merged = ContactsScanner.buildContactCandidates(listOf(device), listOf(bea), listOf(saved))
        // Only one candidate remains, and it carries the saved name rather than the device name.
        assertEquals(listOf("Bea (saved)"), merged.map { it.contactName })
        assertEquals("u-bea", merged.single().matchedUser?.userId)
    }

    companion object {
        /**
         * Robolectric builds the provider itself from its class, so test data reaches it through
         * this shared static rather than a constructor.
         */
        var rows: List<Pair<String, String>> = emptyList()
    }
}
