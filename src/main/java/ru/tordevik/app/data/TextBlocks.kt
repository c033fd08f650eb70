package ru.tordevik.app.data

/**
 * Offset where [block] occurs in [bodyLines] at or after [from], or null.
 *
 * @param bodyLines Target document body lines.
 * @param block Newline-joined block to locate.
 * @param from First line offset to search from.
 * @return Line range of the match, or null when absent.
 */
fun findBlock(bodyLines: List<String>, block: String, from: Int = 0): IntRange? {
    // `split` on an empty string yields `[""]`, which would falsely "match".
    if (block.isEmpty()) return null
    val lines = block.split("\n")
    val limit = bodyLines.size - lines.size
    for (start in from..limit) {
        val matches = lines.indices.all { i -> bodyLines[start + i] == lines[i] }
        if (matches) return start..<(start + lines.size)
    }
    return null
}

/**
 * Insert [block] into [body] at line index [at], keeping its lines contiguous.
 *
 * @param body Existing document body.
 * @param at Zero-based line index to insert before.
 * @param block Newline-joined block to insert.
 * @return Body with [block] spliced in at [at].
 */
fun insertBlock(body: String, at: Int, block: String): String {
    if (body.isBlank()) return block
    val lines = body.split("\n").toMutableList()
    val trailingBlank = lines.last().isEmpty()
    val end = if (trailingBlank) lines.lastIndex else lines.size
    val insertAt = if (at in 0..end) at else end
    lines.addAll(insertAt, block.split("\n"))
    return lines.joinToString("\n")
}
