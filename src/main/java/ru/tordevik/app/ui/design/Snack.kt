/*
 * Renders snackbars in the design's style. DsSnackbarHost connects a SnackbarHostState to
 * Compose's SnackbarHost and replaces the default look with Snack, which lays out the message and
 * an optional action on a dark rounded bar. LocalSnacks gives composables access to a Snacks
 * instance, which must be provided higher in the tree.
 */
package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.tordevik.app.ui.theme.Ds

/**
 * Reading this without a provider throws, so a missing setup fails at once instead of falling back
 * to a default.
 */
val LocalSnacks: ProvidableCompositionLocal<Snacks> = staticCompositionLocalOf {
    error("Snacks не заданы")
}

/** Хост snackbar. */
@Composable
fun DsSnackbarHost(host: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(
        hostState = host,
        modifier = modifier,
        snackbar = { data -> Snack(data) },
    )
}

/** Вид snackbar: тёмная плашка с текстом и акцентным действием справа. */
@Composable
fun Snack(data: SnackbarData) {
    val shape = RoundedCornerShape(14.dp)
    // Colors are inverted: the bar uses the primary label color and the text uses the background
    // color. The outer padding keeps the bar away from the edges.
    Row(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .figmaShadow(shape, 4.dp, 16.dp, Ds.colors.scrim)
            .clip(shape)
            .background(Ds.colors.labelPrimary)
            .padding(start = 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the message all the width the action leaves free.
        Text(
            data.visuals.message,
            style = Ds.type.subheadline,
            color = Ds.colors.background,
            modifier = Modifier.weight(1f).padding(vertical = 12.dp),
        )
        // If there is no action label, no button is shown. performAction makes showSnackbar return
        // ActionPerformed.
        data.visuals.actionLabel?.let { label ->
            TextButtonDs(label, { data.performAction() }, color = Ds.colors.accent)
        }
    }
}
