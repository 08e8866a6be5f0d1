/*
 * Because it is a Runnable, it can be passed to the controller's executor, and the error then
 * reaches onError on that executor.
 */
package credentials

import credentialerrors.CredentialError

/** Hands [error] to the requester; [kind] is 0 for a begin-sign-in request, 1 for a sign-in intent. */
class BeginSignInFailureTask(val controller: BeginSignInController, val error: CredentialError, val kind: Int) : Runnable {
    override fun run() = controller.onError(error)
}
