package ru.tordevik.app.ui.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * One back stack per tab, hand-rolled. Each entry gets a key built from its tab,
 * index and screen; [onDrop] receives that key when the entry leaves its stack
 * or is replaced.
 */
class Navigator<S : Any>(
    private val root: (Tab) -> S,
    private val onDrop: (stackKey: String) -> Unit = {},
) {
    var tab by mutableStateOf(Tab.NOTES)
        private set

    private val stacks: Map<Tab, SnapshotStateList<S>> =
        Tab.entries.associateWith { mutableStateListOf(root(it)) }

    // Counts re-taps of the active tab while it is at its root; a re-tap on a
    // deeper stack pops it to the root instead of counting.
    val rootTaps = mutableStateMapOf<Tab, Int>()

    private val stack get() = stacks.getValue(tab)
    val top: S get() = stack.last()
    val depth: Int get() = stack.size
    // The key includes the index and the screen's string form, so equal screens at the same
    // position share a key.
    val current: Destination<S> get() = Destination(keyOf(tab, stack.lastIndex, top), top)
    // False after replaceTop swaps the root for another screen.
    val atTabRoot: Boolean get() = stack.size == 1 && top == root(tab)
    // From another tab's root, back returns to NOTES rather than leaving.
    val canGoBack: Boolean get() = stack.size > 1 || tab != Tab.NOTES

    fun push(s: S) { stack.add(s) }

    fun replaceTop(s: S) {
        // Reported before the write so the key names the outgoing screen.
        onDrop(keyOf(tab, stack.lastIndex, top))
        stack[stack.lastIndex] = s
    }

    fun back() {
        if (stack.size > 1) {
            onDrop(keyOf(tab, stack.lastIndex, top))
            stack.removeAt(stack.lastIndex)
        } else if (tab != Tab.NOTES) {
            tab = Tab.NOTES
        }
    }

    fun select(t: Tab) {
        if (t != tab) {
            tab = t
        } else if (stack.size > 1) {
            popToRoot()
        } else {
            rootTaps[t] = (rootTaps[t] ?: 0) + 1
        }
    }

    /** Switch to [t], pop to its root and push [s] unless it already is on top. */
    fun open(t: Tab, s: S) {
        tab = t
        popToRoot()
        if (s != top) push(s)
    }

    private fun popToRoot() {
        // Goes through back so every popped entry is reported to onDrop.
        while (stack.size > 1) back()
    }

    fun removeAll(predicate: (S) -> Boolean) {
        stacks.forEach { (tab, list) ->
            for (i in list.lastIndex downTo 1) { // never drop tab roots
                if (predicate(list[i])) {
                    // Later entries shift down and their keys change, so all are dropped. Example:
                    // in [A,B,C,D], removing B drops keys at 1, 2 and 3.
                    for (j in i..list.lastIndex) onDrop(keyOf(tab, j, list[j]))
                    list.removeAt(i)
                }
            }
        }
    }

    fun replaceAll(transform: (S) -> S) {
        stacks.forEach { (tab, list) ->
            list.indices.forEach { i ->
                val r = transform(list[i])
                // Unlike removeAll, this may replace a tab root at index 0.
                if (r != list[i]) {
                    onDrop(keyOf(tab, i, list[i]))
                    list[i] = r
                }
            }
        }
    }

    private fun keyOf(tab: Tab, index: Int, s: S): String = "${tab.name}/$index/$s"
}
