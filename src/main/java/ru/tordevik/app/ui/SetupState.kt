/*
 * Holds the setup checklist flags and works out whether setup is complete.
 */
package ru.tordevik.app.ui

data class SetupState(
    val permissionsGranted: Boolean,
    val widgetPlaced: Boolean,
    val widgetSupported: Boolean,
    val tileAdded: Boolean,
    val tileRequestSupported: Boolean,
    val isSamsung: Boolean,
) {
    /**
     * The widget step counts as done when the widget is placed or unsupported.
     * tileRequestSupported and isSamsung have no effect here.
     */
    val allDone: Boolean
        get() = permissionsGranted && (widgetPlaced || !widgetSupported) && tileAdded
}
