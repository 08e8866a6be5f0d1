/*
 * A fixed set of four status codes. Callers check membership; nothing here retries.
 */
package retry

import com.google.android.gms.common.api.CommonStatusCodes

object RetryPolicy {
    /** Status codes of failures that may pass on a retry. */
    val retryableCodes = setOf(
        CommonStatusCodes.NETWORK_ERROR, CommonStatusCodes.INTERNAL_ERROR,
        CommonStatusCodes.INTERRUPTED, CommonStatusCodes.TIMEOUT
    )
}
