// Stand-in for the reCAPTCHA SDK helpers that this app calls; the SDK is not served here.
package com.google.android.recaptcha.internal

import com.google.android.gms.tasks.Task
import failures.FailureFactory
import token.TokenClient

object a_2 {
    fun j(a: String, b: String, c: String): String = a + b + c

    /** The failure value for a failed [task]. */
    fun m(task: Task<*>): Any = FailureFactory.create(TokenClient.getException(task))
}
