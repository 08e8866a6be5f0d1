/*
 * Feeds raw channel replies to handleResult and checks the ResultBox that reaches the callback. A
 * one-item list is a result, an empty list means done, and null or a three-item list becomes a
 * Failure wrapping an ApiError.
 */
package app.dispatch

import callbacks.ResultCallback
import credentials.CallbackWrapper
import failures.Failure
import maps.ApiError
import maps.PlatformTile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import results.ResultBox

@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    private var received: ResultBox? = null

    private fun tile(reply: Any?): Any? {
        // Through two wrappers, the box still reaches the innermost lambda.
        DispatchHandler(21, "tiles", CallbackWrapper(CallbackWrapper { received = it })).handleResult(reply)
        return received!!.value
    }

    private fun done(reply: Any?): Any? {
        DispatchHandler(4, "done", ResultCallback { received = it }).handleResult(reply)
        return received!!.value
    }

    private fun error(value: Any?) = (value as Failure).error as ApiError

    @Test
    fun tileReachesTheInnerCallback() {
        val tile = PlatformTile(256, 256, null)
        assertSame(tile, tile(listOf(tile)))
    }

    @Test
    fun emptyReplyIsDone() {
        // An empty reply is reported as Unit.
        assertSame(Unit, done(emptyList<Any>()))
    }

    @Test
    fun failedRepliesCarryTheirError() {
        val noChannel = error(done(null))
        assertEquals("channel-error", noChannel.code)
        // A null reply is treated as an unreachable channel, and the message names that channel.
        assertEquals("Unable to establish connection on channel: 'done'.", noChannel.message)
        val failed = error(tile(listOf("bad-tile", "no tile", "zoom 30")))
        assertEquals(listOf("bad-tile", "no tile", "zoom 30"), listOf(failed.code, failed.message, failed.details))
        // A list holding only null gives code null-error.
        assertEquals("null-error", error(tile(listOf(null))).code)
    }
}
