package ru.tordevik.app.ui

// Default content type: no item has one.
object NullContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
