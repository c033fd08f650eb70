package ru.tordevik.app.ui.profile

import ru.tordevik.app.ui.SetupState

/** Capture settings state and the actions that change it. */
class CaptureControls(
    val setup: SetupState?,
    val quickNotification: Boolean,
    val gestureEnabled: Boolean,
    val setQuickNotification: (Boolean) -> Unit,
    val grantPermissions: () -> Unit,
    val addWidget: () -> Unit,
    val addTile: () -> Unit,
)
