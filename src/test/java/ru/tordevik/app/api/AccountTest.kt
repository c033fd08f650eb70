/*
 * Drives Account sign-in, sign-out and account deletion against a BackendStandIn server. Each test
 * starts with consent given and a freshly reloaded NotesStore. Account actions run asynchronously,
 * so every action is followed by settle(), which pumps the main looper until Account and Backend
 * are idle. Only then are the local store, AuthStore and the server's records compared.
 */
package ru.tordevik.app.api

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.reloadNotesStore
import ru.tordevik.app.sync.SyncEngine
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
        reloadNotesStore(ctx)
    }

    @After fun down() {
        // Settling first lets any account action or sync still in flight finish before the server
        // goes away.
        settle()
        server.close()
    }

    /** Runs the main thread until the account action, and the sync it started, are over. */
    private fun settle() {
        // The deadline is 15 s in nanoseconds. Going past it fails the test through check()
        // instead of hanging.
        val end = System.nanoTime() + 15_000_000_000L
        // A do-while idles the looper at least once, even when nothing is busy yet on entry.
        do {
            check(System.nanoTime() < end) { "account action did not finish" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (Account.busy || Backend.state == Backend.State.Syncing)
    }

    private fun note(title: String, body: String) =
        NotesStore.add(Note(NotesStore.newId(), title, body, System.currentTimeMillis(), titleSource = "user"))

    /**
     * The callback's argument is the error message. It is read only after settle(), so null means
     * the sign-in finished without error.
     */
    private fun signIn(token: String): String? {
        var error: String? = null
        Account.signIn(ctx, AuthStore.Provider.VK, token) { error = it }
        settle()
        return error
    }

    @Test fun signInWithKnownAccountMergesTheAnonymousOneAndSyncs() {
        // other is the credential later passed to server.call, so the posted note belongs to the
        // vk:boris account as seen from another device.
        val other = server.device("vk:boris")
        val fields = JSONObject().put("kind", "text").put("title", "Отпуск").put("body", "с другого телефона")
        server.call("POST", "/v1/sync", JSONObject().put("notes",
            JSONArray().put(JSONObject().put("id", UUID.randomUUID().toString()).put("fields", fields))), other)
        note("Дом", "с этого телефона")
        // Syncing here puts the local note on the server under the anonymous user before sign-in
        // merges the two.
        SyncEngine.run(ctx)
        // The anonymous id is kept so the test can confirm the server no longer has that user
        // after the merge.
        val anonymous = AuthStore.userId(ctx)!!

        Account.signInVisible = true
        assertNull(signIn("vk:boris"))

        assertFalse(Account.signInVisible)
        assertFalse(Account.state.anonymous)
        assertEquals("boris", Account.state.name)
        assertNull(server.user(anonymous))
        val both = setOf("с другого телефона", "с этого телефона")
        // Both notes must end up under the signed-in user on the server and in the local store.
        assertEquals(both, server.notes(AuthStore.userId(ctx)!!).map { it.getString("body") }.toSet())
        assertEquals(both, NotesStore.notes.map { it.body }.toSet())
    }

    @Test fun failedSignInKeepsTheScreenWithAMessage() {
        Account.setSignInVisible(true)
        // On failure the callback receives this user-facing message. The sign-in screen and the
        // anonymous state must stay as they were.
        assertEquals("Не удалось войти — попробуй ещё раз", signIn("yandex:boris"))
        assertTrue(Account.signInVisible)
        assertTrue(Account.state.anonymous)
    }

    @Test fun signOutSendsWhatIsUnsentAndWipesThePhone() {
        assertNull(signIn("vk:vera"))
        val user = AuthStore.userId(ctx)!!
        note("Черновик", "не отправлен")
        // The note was created after sign-in and never synced, so exactly one item is unsent.
        assertEquals(1, Account.unsent(ctx))

        Account.signOut(ctx)
        settle()

        // The unsent draft must reach the server under the old user before the phone is wiped.
        assertEquals(listOf("не отправлен"), server.notes(user).map { it.getString("body") })
        assertTrue(NotesStore.notes.isEmpty())
        assertNull(Account.state.userId)
        assertTrue(Account.state.anonymous)
    }

    @Test fun deleteAccountRemovesItOnTheServerAndThePhone() {
        assertNull(signIn("vk:gleb"))
        note("Список", "молоко")
        SyncEngine.run(ctx)
        val user = AuthStore.userId(ctx)!!
        var deleted = false

        // The failure callback calls fail(), so any reported error fails the test with its
        // message.
        Account.deleteAccount(ctx, { deleted = true }, { fail(it) })
        settle()

        assertTrue(deleted)
        assertNull(server.user(user))
        assertTrue(server.notes(user).isEmpty())
        assertTrue(NotesStore.notes.isEmpty())
        assertNull(AuthStore.userId(ctx))
    }
}
