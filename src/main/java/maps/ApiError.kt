/*
 * Carries a code and optional details; the message goes to Throwable.
 */
package maps

class ApiError(val code: String, message: String?, val details: Any?) : Throwable(message)
