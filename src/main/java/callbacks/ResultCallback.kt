/*
 * A single-method interface, so a Kotlin lambda can implement it.
 */
package callbacks

import results.ResultBox

fun interface ResultCallback {
    fun invoke(result: ResultBox)
}
