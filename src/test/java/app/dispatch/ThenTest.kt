/*
 * Uses DispatchHandler as a Continuation for continueWithTask. Kind 24 pairs a token with an id. A
 * request handler removes its key from the RequestQueue once its task finishes, and the outcome
 * passes through unchanged.
 */
package app.dispatch

import android.util.Pair
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.RequestQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ThenTest {
    private val executor = Executor { it.run() }
    private val boom = IllegalStateException("boom")

    @Suppress("UNCHECKED_CAST")
    private fun Task<Any?>.then(handler: DispatchHandler) =
        continueWithTask(executor, handler as Continuation<Any?, Task<Any?>>)

    @Test
    fun tokenIsPairedWithItsId() {
        val token = DispatchHandler(24, "id-1", null)
        // Success gives an android.util.Pair of token and id; failure and cancellation pass their
        // exceptions on.
        assertEquals(Pair("tok", "id-1"), Tasks.forResult<Any?>("tok").then(token).result)
        assertSame(boom, Tasks.forException<Any?>(boom).then(token).exception)
        assertEquals(CancellationException::class.java, Tasks.forCanceled<Any?>().then(token).exception!!.javaClass)
    }

    @Test
    fun finishedRequestLeavesThePendingQueue() {
        val queue = RequestQueue()
        val ok = Tasks.forResult<Any?>("sent")
        val failed = Tasks.forException<Any?>(boom)
        queue.pending.putAll(mapOf("a" to ok, "b" to failed, "c" to ok))
        assertEquals("sent", ok.then(DispatchHandler("a", 3, queue)).result)
        assertSame(boom, failed.then(DispatchHandler("b", 3, queue)).exception)
        // Keys a and b are removed whether their tasks succeeded or failed; c was never finished,
        // so it stays.
        assertEquals(setOf("c"), queue.pending.keys)
    }
}
