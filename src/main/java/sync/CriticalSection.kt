/*
 * Runs one block and returns its result, which may be null.
 */
package sync

fun interface CriticalSection {
    fun execute(): Any?
}
