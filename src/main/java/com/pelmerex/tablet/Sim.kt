package com.pelmerex.tablet

/**
 * Test hook: options read from the `debug.span.sim` system property.
 *
 * Tokens are comma-separated, surrounding whitespace is ignored, and empty tokens are dropped.
 * A token is either a plain flag (`name`) or a `name=value` pair.
 */
class Sim(text: String) {
    /**
     * For example, " a, n=3 ,," gives ["a", "n=3"]. Trimming also drops the trailing newline from
     * getprop's output.
     */
    private val items: List<String> = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    fun has(name: String): Boolean = items.contains(name)

    /**
     * The first matching token wins. A value that is not an integer gives null.
     */
    fun int(name: String): Int? =
        items
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter("=")?.toIntOrNull()

    companion object {
        /** The property value captured once, on first use. */
        val atStart: Sim by lazy { read() }

        fun read(): Sim {
            // Any failure to run getprop gives empty text, so no options are set.
            val text = try {
                Runtime.getRuntime().exec(arrayOf("getprop", "debug.span.sim"))
                    .inputStream.bufferedReader().use { it.readText() }
            } catch (_: Exception) {
                ""
            }
            return Sim(text)
        }
    }
}
