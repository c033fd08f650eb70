package ru.tordevik.app.ui.design

import ru.tordevik.app.data.FolderColor

// Лист позади папки: подъём `top`, наклон `angle` и оттенок `shade` по цвету папки.
internal data class BackSheet(val top: Float, val angle: Float, val shade: (FolderColor) -> Long)
