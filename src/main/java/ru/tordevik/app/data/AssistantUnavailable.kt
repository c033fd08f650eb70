package ru.tordevik.app.data

/** The assistant couldn't answer; [message] says why. */
class AssistantUnavailable(message: String) : Exception(message)
