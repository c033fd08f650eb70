package ru.tordevik.app.ui.design

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * There is no default, so reading this without a provider throws IllegalStateException.
 */
val LocalSnacks: ProvidableCompositionLocal<Snacks> = staticCompositionLocalOf {
    error("Snacks не заданы")
}

/** Хост snackbar. */
@Composable
fun DsSnackbarHost(host: SnackbarHostState, modifier: Modifier = Modifier) {
    // Every message is drawn with Snack.
    SnackbarHost(
        host = host,
        modifier = modifier,
        snackbar = { data -> Snack(data) },
    )
}
