/*
 * Feeds failed tasks to DispatchHandler as an OnFailureListener. It checks which CredentialError
 * reaches onError for begin-sign-in (kind 1) and sign-in-intent (kind 5) requests, and that a
 * cancelled request gets nothing.
 */
package app.dispatch

import android.os.CancellationSignal
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import credentialerrors.CredentialError
import credentialerrors.InterruptedCredentialError
import credentialerrors.NoCredentialError
import credentials.BeginSignInController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class OnFailureTest {
    private val executor = Executor { it.run() }
    private val errors = ArrayList<CredentialError>()
    private val controller = BeginSignInController(executor) { errors += it }

    private fun fail(kind: Int, exception: Exception, signal: CancellationSignal? = null) {
        Tasks.forException<Any?>(exception).addOnFailureListener(executor, DispatchHandler(kind, controller, signal))
    }

    @Test
    fun beginSignInFailureIsDelivered() {
        // A signal that was never cancelled does not stop delivery.
        fail(1, ApiException(Status(CommonStatusCodes.NETWORK_ERROR)), CancellationSignal())
        fail(1, ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR)))
        // NETWORK_ERROR and TIMEOUT give InterruptedCredentialError; DEVELOPER_ERROR or a plain
        // exception gives NoCredentialError.
        assertEquals(listOf(InterruptedCredentialError::class, NoCredentialError::class), errors.map { it::class })
        // The text after the prefix is the ApiException's message: its status code, a colon and
        // the empty status text.
        assertEquals("During begin sign in, failure response from one tap: 7: ", errors[0].message)
    }

    @Test
    fun signInIntentFailureIsDelivered() {
        fail(5, ApiException(Status(CommonStatusCodes.TIMEOUT)))
        fail(5, IllegalStateException("offline"))
        assertEquals(listOf(InterruptedCredentialError::class, NoCredentialError::class), errors.map { it::class })
        // A plain exception's message is quoted unchanged after the sign-in-intent prefix.
        assertEquals("During get sign-in intent, failure response from one tap: offline", errors[1].message)
    }

    @Test
    fun cancelledRequestGetsNothing() {
        // A signal cancelled before the failure arrives blocks delivery for both kinds.
        val signal = CancellationSignal().apply { cancel() }
        fail(1, IllegalStateException("offline"), signal)
        fail(5, IllegalStateException("offline"), signal)
        assertEquals(emptyList<CredentialError>(), errors)
    }
}
