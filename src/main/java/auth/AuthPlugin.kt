package auth

import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.internal.a_2
import results.ResultBox
import results.UnitValue

/** Hands a finished auth task to its callback: its result, or the failure when the task failed. */
object AuthPlugin {
    fun reportResult(task: Task<Any?>, callback: TaskCallback) =
        callback.invoke(ResultBox(if (task.isSuccessful) task.result else a_2.m(task)))

    fun reportCompletion(task: Task<Any?>, callback: TaskCallback) =
        callback.invoke(ResultBox(if (task.isSuccessful) UnitValue.INSTANCE else a_2.m(task)))
}
