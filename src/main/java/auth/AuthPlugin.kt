/*
 * Puts a finished task's outcome into one ResultBox for the callback. reportCompletion puts Unit
 * in place of the task's result. A cancelled task has no exception of its own, so its Failure
 * holds the CancellationException that TokenClient supplies.
 */
package auth

import com.google.android.gms.tasks.Task
import failures.FailureFactory
import results.ResultBox
import token.TokenClient

/** Hands a finished auth task to its callback: its result, or the failure when the task failed. */
object AuthPlugin {
    fun reportResult(task: Task<Any?>, callback: TaskCallback) =
        callback.invoke(ResultBox(if (task.isSuccessful) task.result else failureOf(task)))

    fun reportCompletion(task: Task<Any?>, callback: TaskCallback) =
        callback.invoke(ResultBox(if (task.isSuccessful) Unit else failureOf(task)))

    /** The failure value for a failed [task]. */
    fun failureOf(task: Task<*>): Any = FailureFactory.create(TokenClient.getException(task))
}
