package ru.tordevik.app.ui.nav

/** A screen together with its key in the back stack. */
data class Destination<S>(val key: String, val screen: S)
