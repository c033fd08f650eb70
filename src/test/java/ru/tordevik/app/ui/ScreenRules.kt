/*
 * Shared helpers for Compose screen tests. screenRules chains a setup rule outside the compose
 * rule, so the setup runs before the compose rule starts its activity. TestHost wraps content in
 * the app theme and a snackbar host. boundsOf reads a node's position for layout-order checks.
 */
package ru.tordevik.app.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.DsSnackbarHost
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.theme.TordevikTheme

/** Screen tests: the compose rule's ComponentActivity made known to Robolectric, and empty stores. */
fun screenRules(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // addActivityIfNotPresent leaves an existing entry alone, so running the rule before every
        // test adds the activity only once.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Wiping the notes keeps notes from an earlier test off the screen.
        NotesStore.wipe(app)
    }
}).around(compose)

/** The host's frame around a screen: theme, snackbars. */
@Composable
fun TestHost(content: @Composable () -> Unit) = TordevikTheme {
    // The state and Snacks are remembered so recomposition keeps the same queue; Snacks is
    // provided through LocalSnacks, so snackbars posted by screens appear in DsSnackbarHost.
    val host = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalSnacks provides remember { Snacks(scope, host) }) {
        Box(Modifier.fillMaxSize()) {
            content()
            // Drawn after the content, so it sits on top, pinned to the bottom centre.
            DsSnackbarHost(host, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** On-screen bounds of the [index]th node showing exactly [text]. */
fun ComposeContentTestRule.boundsOf(text: String, index: Int = 0): Rect =
    onAllNodesWithText(text).fetchSemanticsNodes()[index].boundsInRoot
