package ru.tordevik.app.capture

import androidx.compose.ui.graphics.Color

/** One destination folder: its name and colour. */
data class CaptureFolder(val name: String, val color: Color)
