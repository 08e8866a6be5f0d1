/*
 * Ends either in success with a value, or in error with a code, message and details.
 */
package methodchannel

/** Answers one call on a method channel; the channel's host hands it in. */
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
