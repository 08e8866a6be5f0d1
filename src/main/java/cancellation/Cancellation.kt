/*
 * A null signal counts as not cancelled, so requests without one go ahead.
 */
package cancellation

import android.os.CancellationSignal

object Cancellation {
    fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true
}
