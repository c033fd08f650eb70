package ru.tordevik.app.data

/** Ссылки на публичные документы. */
object LegalLinks {
    /**
     * Every link is built by appending to this base, so it must end with a slash.
     */
    private const val BASE = "https://notekeep.example/"

    const val TERMS = BASE + "terms.html"
    const val PRIVACY = BASE + "privacy.html"
    const val CONSENT = BASE + "consent-app.html"
    /** Страница удаления аккаунта. */
    const val DELETE_ACCOUNT = BASE + "delete-account.html"
}
