/*
 * Takes one Intent; a lambda can implement it.
 */
package push

import android.content.Intent

fun interface IntentHandler {
    fun handleIntent(intent: Intent)
}
