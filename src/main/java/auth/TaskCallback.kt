/*
 * Lets auth code refer to the shared ResultCallback as TaskCallback.
 */
package auth

typealias TaskCallback = callbacks.ResultCallback
