/*
 * Holds one sign-in request's delivery settings; the signin aliases reuse this class for
 * sign-in-intent requests too.
 */
package credentials

import credentialerrors.CredentialError
import java.util.concurrent.Executor

/** A sign-in request: the executor its results are delivered on and the requester's failure callback. */
class BeginSignInController(private val executor: Executor, val onError: (CredentialError) -> Unit) {
    fun getExecutor(): Executor = executor
}
