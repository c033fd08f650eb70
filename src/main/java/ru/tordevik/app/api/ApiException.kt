package ru.tordevik.app.api

import java.io.IOException
import org.json.JSONObject

/** Ошибка API с машиночитаемым кодом. */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val details: JSONObject? = null,
) : IOException("$status $code: $message")
