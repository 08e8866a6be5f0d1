/*
 * Takes a raw, untyped channel reply, which may be null.
 */
package channel

fun interface Reply {
    fun handleResult(reply: Any?)
}
