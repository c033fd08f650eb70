package ru.tordevik.app.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.theme.Ds

/** Содержимое капсулы «Записать»: значок микрофона и подпись. */
internal val RecordCapsuleContent: @Composable RowScope.() -> Unit = {
    DsIcon(R.drawable.ic_m_mic, size = 22.dp, tint = Ds.colors.recordRed)
    Text("Записать", color = Ds.colors.title, style = Ds.type.button)
}
