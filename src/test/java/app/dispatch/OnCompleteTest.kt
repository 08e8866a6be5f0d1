/*
 * Checks DispatchHandler as an OnCompleteListener: what value or failure each kind hands to its
 * ResultCallback, MethodResult or IntentHandler. The Tasks.forResult, forException and forCanceled
 * tasks are already complete when created.
 */
package app.dispatch

import account.AccountUser
import android.content.Intent
import callbacks.ResultCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import failures.Failure
import methodchannel.MethodResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.IntentHandler
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class OnCompleteTest {
    private val boom = IllegalStateException("boom")
    private val ok = Tasks.forResult<Any?>("result")
    private val failed = Tasks.forException<Any?>(boom)

    private fun complete(task: Task<Any?>, handler: DispatchHandler) {
        // The executor runs the listener inline, so it has finished before addOnCompleteListener
        // returns and assertions can follow at once.
        task.addOnCompleteListener({ it.run() }, handler)
    }

    private fun reported(kind: Int, task: Task<Any?>): Any? {
        var value: Any? = null
        // The callback keeps only the box's value, which reported returns.
        complete(task, DispatchHandler(kind, null, ResultCallback { value = it.value }))
        return value
    }

    @Test
    fun authTasksReportResultOrCompletion() {
        assertEquals("result", reported(6, ok))
        // Kind 7 reports completion only, so a success gives Unit, not "result".
        assertSame(Unit, reported(7, ok))
        // A failure arrives as a Failure that wraps the very exception the task failed with.
        assertSame(boom, (reported(6, failed) as Failure).error)
        assertSame(boom, (reported(7, failed) as Failure).error)
    }

    @Test
    fun currentUserDetailsOrFailure() {
        var value: Any? = null
        val callback = ResultCallback { value = it.value }
        // Kind 19 reports the given user's details, not the task's own result.
        complete(ok, DispatchHandler(19, callback, AccountUser("u1", "a@b.c", "Ann")))
        assertEquals(mapOf("uid" to "u1", "email" to "a@b.c", "displayName" to "Ann"), value)
        complete(Tasks.forCanceled(), DispatchHandler(19, callback, AccountUser("u1", null, null)))
        // A cancelled task has no exception, so the Failure holds a CancellationException.
        assertEquals(CancellationException::class.java, (value as Failure).error.javaClass)
    }

    @Test
    fun messagingMethodResults() {
        val calls = ArrayList<List<Any?>>()
        val result = object : MethodResult {
            override fun success(result: Any?) { calls += listOf(result) }
            override fun error(code: String, message: String?, details: Any?) { calls += listOf(code, message, details) }
        }
        complete(ok, DispatchHandler(20, null, result))
        complete(failed, DispatchHandler(20, null, result))
        complete(Tasks.forCanceled(), DispatchHandler(20, null, result))
        // Both errors use code firebase_messaging with details code unknown. A cancelled task has
        // no message, so the message is null and the details fall back to generic text.
        assertEquals(
            listOf(
                listOf("result"),
                listOf("firebase_messaging", "boom", mapOf("code" to "unknown", "message" to "boom")),
                listOf("firebase_messaging", null, mapOf("code" to "unknown", "message" to "An unknown error has occurred."))
            ),
            calls
        )
    }

    @Test
    fun intentIsHandledAfterAFailedTask() {
        val intent = Intent("app.dispatch.OPEN")
        var handled: Intent? = null
        // Kind 0 still hands the intent to its handler when the task failed.
        complete(failed, DispatchHandler(0, IntentHandler { handled = it }, intent))
        assertSame(intent, handled)
    }
}
