package ru.tordevik.app.data

/** How a note was captured. */
enum class CaptureSource { APP, WIDGET, NOTIFICATION, TILE, SHORTCUT, SHARE, SELECTION, GESTURE, MCP }
