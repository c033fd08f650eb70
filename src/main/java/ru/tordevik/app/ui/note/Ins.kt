/*
 * Holds three read-only Int values and a cursorAfter flag, with no behaviour of its own.
 */
package ru.tordevik.app.ui.note

internal class Ins(val orig: Int, val tStart: Int, val len: Int, val cursorAfter: Boolean)
