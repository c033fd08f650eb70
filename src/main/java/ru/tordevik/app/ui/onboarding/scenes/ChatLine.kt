/*
 * A chat line's text and time, with a mine flag.
 */
package ru.tordevik.app.ui.onboarding.scenes

class ChatLine(val text: String, val mine: Boolean, val time: String)
