/*
 * Holds fixed composable lambdas for the home screen's staggered grid: a slot that draws nothing,
 * a centered empty-list message and a muted section label. Because they are vals on an object,
 * each lambda is created once and the same instance is handed out on every use.
 */
package ru.tordevik.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.tordevik.app.ui.design.EmptyState
import ru.tordevik.app.ui.theme.Ds

/**
 * Composable lambdas used by the home screen: an empty placeholder,
 * the empty-list grid item and the "recent" section label.
 */
internal object HomeScreenLambdas {
    /**
     * Draws nothing, for a composable slot that must be filled but should stay empty.
     */
    internal val placeholder: @Composable () -> Unit = {}

    /**
     * Fills the grid item's width and places the message 96 dp below the item's top, centered in
     * the box.
     */
    internal val emptyStateItem: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 96.dp),
            contentAlignment = Alignment.Center,
        ) {
            EmptyState(
                title = "Заметок пока нет",
                message = "Нажми «+», чтобы написать, или удерживай, чтобы надиктовать.",
            )
        }
    }

    /**
     * Uses the theme's strong subheadline style in the muted color, shifted 2 dp down.
     */
    internal val recentLabel: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Text(
            text = "Недавние",
            style = Ds.type.subheadlineStrong,
            color = Ds.colors.muted,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
