/*
 * Gives every failed or cancelled task a non-null exception, so callers never have to handle null.
 */
package token

import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException

object TokenClient {
    /** The task's own exception, or for a cancelled task, one that says so. */
    fun getException(task: Task<*>): Exception = task.exception ?: CancellationException("Task was cancelled")
}
