package ru.tordevik.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ru.tordevik.app.R
import ru.tordevik.app.ui.design.PillHint

// Подсказка поиска внутри плашки панели.
internal val pillHintLambda: @Composable RowScope.() -> Unit = {
    PillHint(this, R.drawable.ic_m_search, "Найти или спросить")
}
