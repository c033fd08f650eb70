package ru.tordevik.app.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.barMaterial
import ru.tordevik.app.ui.onboarding.LocalTour
import ru.tordevik.app.ui.onboarding.TourTarget
import ru.tordevik.app.ui.onboarding.tourTarget
import ru.tordevik.app.ui.theme.Ds

/** Размер кнопки поиска и высота пузыря с табами. */
val actionSize = 56.dp

/** Высота таб-бара. */
val tabBarHeight = 68.dp

/**
 * Плавающий таб-бар: слева — пузырь с табами, выбранную таб маркирует цветная пилюля. Справа — круглая кнопка
 * «Поиск» и слот [action].
 *
 * @param current текущий таб.
 * @param onSelect выбор таба.
 * @param onSearch тап «Поиск».
 * @param action слот действия справа от кнопки поиска.
 */
@Composable
fun TabBar(current: Tab, onSelect: (Tab) -> Unit, onSearch: () -> Unit, action: @Composable () -> Unit) {
    // Read once here and shared by the tab target and the search target.
    val tour = LocalTour.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(12.dp, 4.dp, 12.dp, 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Пузырь с табами: каждая таб занимает равную долю ширины.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(actionSize)
                .barMaterial(RoundedCornerShape(28.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of Tab.entries sets the left-to-right order of segments. Only TASKS
            // receives a tour target.
            Tab.entries.forEach { tab ->
                // Цель онбординга — таб «Задачи»: целью служит весь сегмент таба.
                val tourModifier = if (tab == Tab.TASKS) Modifier.tourTarget(tour, TourTarget.TASKS_TAB) else Modifier
                TabItem(
                    tab = tab,
                    selected = tab == current,
                    modifier = tourModifier,
                    onClick = { onSelect(tab) },
                )
            }
        }
        // Поиск (всегда виден) + слот действия.
        Box(
            modifier = Modifier
                .size(actionSize)
                .tourTarget(tour, TourTarget.SEARCH)
                .barMaterial(CircleShape)
                .clickable(role = Role.Button, onClick = onSearch),
            contentAlignment = Alignment.Center,
        ) { DsIcon(R.drawable.ic_m_search, contentDescription = "Поиск") }
        // The action sits outside the bubble at its own width. The bubble's weight(1f) takes
        // whatever width remains after the search button, the action and the 10dp gaps.
        action()
    }
}

/** Одна таб в пузыре; выбранная маркируется цветной пилюлей ([Ds.colors.tabIndicator]), более плотным
 * шрифтом и иконкой [Tab.selectedIcon]. Цвет выбранной — [Ds.colors.title], остальных — [Ds.colors.iconSecondary]. */
@Composable
private fun RowScope.TabItem(
    tab: Tab,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Order matters: the caller's modifier comes first, so a tour target covers the whole weighted
    // segment. Clip precedes the background and clickable, so both the pill and the ripple get the
    // rounded shape.
    Column(
        modifier = modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(24.dp))
            .then(if (selected) Modifier.background(Ds.colors.tabIndicator) else Modifier)
            .clickable(role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 56×28 slot keeps the layout the same when the icon swaps to selectedIcon, so
        // the label never shifts on selection.
        Box(modifier = Modifier
            .width(56.dp)
            .height(28.dp), contentAlignment = Alignment.Center) {
            DsIcon(
                icon = if (selected) tab.selectedIcon else tab.icon,
                tint = if (selected) Ds.colors.title else Ds.colors.iconSecondary,
            )
        }
        // One line only: the segment's inner height is 48dp (56 minus 4dp padding on each side),
        // and 28dp of it goes to the icon slot plus 2dp spacing.
        Text(
            tab.label,
            style = Ds.type.tabLabel.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium),
            color = if (selected) Ds.colors.title else Ds.colors.iconSecondary,
            maxLines = 1,
        )
    }
}
