/*
 * A function object that returns null as the key for any item, null included.
 */
package ru.tordevik.app.ui.tasks

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
