/*
 * Wraps any Throwable in a Failure, which is returned as Any so it fits in a ResultBox.
 */
package failures

/** A failure stands where a result would, so that the receiver can tell the two apart and read [error]. */
class Failure(val error: Throwable)

object FailureFactory {
    fun create(error: Throwable): Any = Failure(error)
}
