/*
 * Picks one of two fixed sets of drawables and ARGB colors for the widget from the dark-theme
 * setting. The companion builds both sets once, and of() initializes Settings from the application
 * context before returning one of them.
 */
package ru.tordevik.app.widget

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import ru.tordevik.app.R
import ru.tordevik.app.data.Settings

/**
 * Вид виджета: светлый или тёмный по [Settings.darkTheme].
 *
 * Разметке дают идентификаторы фона и значков и цвета, и она их применяет.
 */
class WidgetTheme private constructor(
    @DrawableRes val background: Int,
    @DrawableRes val check: Int,
    @DrawableRes val alarm: Int,
    @ColorInt val label: Int,
    @ColorInt val labelSecondary: Int,
    @ColorInt val labelTertiary: Int,
    @ColorInt val icon: Int,
    @ColorInt val separator: Int,
) {
    companion object {
        /**
         * Colors are ARGB ints: literals whose alpha byte is 0x80 or more are Long in Kotlin and
         * need toInt(), while 0x4D… and 0x14… already fit in Int.
         */
        private val LIGHT = WidgetTheme(
            background = R.drawable.widget_bg,
            check = R.drawable.widget_check,
            alarm = R.drawable.widget_alarm,
            label = 0xFF1B1B1F.toInt(),
            labelSecondary = 0x993C3C43.toInt(),
            labelTertiary = 0x4D3C3C43,
            icon = 0xFF44474C.toInt(),
            separator = 0x14000000,
        )

        private val DARK = WidgetTheme(
            background = R.drawable.widget_bg_dark,
            check = R.drawable.widget_check_dark,
            alarm = R.drawable.widget_alarm_dark,
            label = 0xFFF2F2F5.toInt(),
            labelSecondary = 0x99EBEBF5.toInt(),
            labelTertiary = 0x4DEBEBF5,
            icon = 0xFFC4C6CB.toInt(),
            separator = 0x29FFFFFF,
        )

        fun of(context: Context): WidgetTheme {
            // Виджет может обновляться без запущенного приложения,
            // поэтому настройки инициализируем сами.
            Settings.init(context.applicationContext)
            // darkTheme is read on each call, so every widget update follows the current setting.
            return if (Settings.darkTheme) DARK else LIGHT
        }
    }
}
