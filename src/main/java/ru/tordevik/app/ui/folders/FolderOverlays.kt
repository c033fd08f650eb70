package ru.tordevik.app.ui.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.tordevik.app.ui.theme.Ds

// «Хват» — короткая чёрточка над верхним краем каждого листа.
val overlayLambda = @Composable {
    // A 32×4 dp bar whose 2 dp corners equal half its height, giving fully round ends; padding
    // adds 10 dp above and 8 dp below.
    Box(
        Modifier.padding(top = 10.dp, bottom = 8.dp)
            .size(width = 32.dp, height = 4.dp)
            .background(Ds.colors.keyline, RoundedCornerShape(2.dp)))
}
