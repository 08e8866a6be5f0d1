/*
 * Bundles many unrelated callbacks into one class: component and library-version creation, loading
 * batches of stored events, deleting events or recording dropped-event counts, decoding channel
 * replies, reacting to completed or failed tasks, and chaining token and request tasks. Each
 * interface method branches on kind and then casts payload and target to the types that branch
 * expects. A caller must therefore pair each kind with matching payload and target objects, or the
 * cast throws ClassCastException when the callback runs. Most methods send every kind they do not
 * list to their else branch, so an unlisted kind still runs that default body. The three fields
 * are set once in a constructor and never reassigned, so one instance always runs the same branch.
 */
package app.dispatch

import account.AccountUser

import auth.AuthPlugin
import auth.TaskCallback

import callbacks.ResultCallback

import cancellation.Cancellation

import channel.Reply

import components.ComponentSpec
import components.InstanceFactory

import credentialerrors.CanceledCredentialError
import credentialerrors.CredentialError
import credentialerrors.GenericCredentialError
import credentialerrors.InterruptedCredentialError
import credentialerrors.NoCredentialError

import credentials.BeginSignInController
import credentials.BeginSignInFailureTask
import credentials.CallbackWrapper

import events.EventContext

import failures.FailureFactory

import info.InfoExtractor

import library.LibraryVersion

import maps.ApiError
import maps.PlatformTile
import maps.ResultHolder

import mapping.UserMapper

import methodchannel.MethodResult

import metrics.DropReason

import persistence.DatabaseFunction
import persistence.EventMetadata
import persistence.EventStore
import persistence.StoredEvent

import push.IntentHandler
import push.RequestQueue

import results.ResultBox

import retry.RetryPolicy

import runtime.Container

import signin.SignInIntentController
import signin.SignInIntentFailureTask

import sync.CriticalSection

import token.TokenClient

import transport.Priority

import upload.Uploader

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.CancellationSignal
import android.os.Trace
import android.util.Pair

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseCommonRegistrar

/**
 * Shared callback object; [kind] selects which body each callback method runs,
 * [payload] and [target] carry the captured values for that body.
 */
class DispatchHandler : InstanceFactory, OnFailureListener, CriticalSection, DatabaseFunction, OnCompleteListener<Any?>, Reply,
    Continuation<Any?, Any?> {

    /**
     * Branch selector read by every callback method; the same number can choose different bodies
     * in different methods, for example 0 in createInfo and 2 in execute.
     */
    val kind: Int
    /**
     * Captured value whose runtime type depends on kind: a trace name, an EventStore, an Uploader,
     * a channel name, a controller, a callback or a key.
     */
    val payload: Any?
    val target: Any?

    constructor(kind: Int, payload: Any?, target: Any?) {
        this.kind = kind
        this.payload = payload
        this.target = target
    }

    /**
     * Same three fields as the primary constructor, but the String payload comes first; the
     * assignments do not depend on which constructor is used.
     */
    constructor(payload: String, kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    /**
     * Kind 0 delegates to the wrapped component's factory, and any other kind builds a
     * LibraryVersion from platform data, with payload as its name.
     */
    override fun createInfo(container: Container): Any? {
        return when (kind) {
            0 -> {
                val traceName = payload as String
                val component = target as ComponentSpec
                try {
                    // endSection sits in finally so that begin and end stay paired on this thread
                    // even when the factory throws.
                    Trace.beginSection(traceName)
                    component.factory.createInfo(container)
                } finally {
                    Trace.endSection()
                }
            }
            else -> {
                val context = container.get(Context::class.java) as Context
                val extractor = target as InfoExtractor
                // The extractor's type picks the value: 20 gives targetSdkVersion as text (33
                // becomes "33"), 21 gives minSdkVersion, 22 gives the device form factor, and any
                // other type gives the installer package name; a missing value becomes "".
                val version = when (extractor.type) {
                    20 -> context.applicationInfo?.targetSdkVersion?.toString() ?: ""
                    // minSdkVersion only exists from API 24, so older platforms get the empty string.
                    21 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.applicationInfo?.minSdkVersion?.toString() ?: "" else ""
                    22 -> {
                        val sdkInt = Build.VERSION.SDK_INT
                        // The checks run in order, so a device reporting both the TV and watch
                        // features yields "tv". The embedded check is guarded to API 26 and later,
                        // where FEATURE_EMBEDDED exists.
                        when {
                            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) -> "tv"
                            context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH) -> "watch"
                            context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) -> "auto"
                            sdkInt >= Build.VERSION_CODES.O && context.packageManager.hasSystemFeature(PackageManager.FEATURE_EMBEDDED) -> "embedded"
                            else -> ""
                        }
                    }
                    else -> context.packageManager.getInstallerPackageName(context.packageName)
                        ?.let { FirebaseCommonRegistrar.safeValue(it) } ?: ""
                }
                LibraryVersion(payload as String?, version)
            }
        }
    }

    /**
     * Runs against an already open database. It loads up to loadBatchSize events for the requested
     * context first, tops the list up with events of other priorities, and then merges in each
     * event's metadata rows.
     */
    override fun apply(input: Any?): Any {
        val database = input as SQLiteDatabase
        val store = payload as EventStore
        val batchSize = store.config.loadBatchSize
        val eventContext = target as EventContext
        val list = store.loadEvents(database, eventContext, batchSize)
        // Fill the rest of the batch with events of the other priorities
        for (priority in Priority.values()) {
            // Example: with a batch size of 200 and 150 events loaded for the requested priority,
            // the next other priority is asked for at most 50. The loop stops as soon as the batch
            // is full.
            if (priority != eventContext.priority) {
                val size = list.size
                val remaining = store.config.loadBatchSize - size
                if (remaining <= 0) break
                // Each top-up context copies the backend name and extras from the original context
                // and changes only the priority.
                val contextBuilder = EventContext.builder()
                contextBuilder.setBackendName(eventContext.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                contextBuilder.priority = priority
                contextBuilder.extras = eventContext.extras
                list.addAll(store.loadEvents(database, contextBuilder.build(), remaining))
            }
        }
        val metadataByEventId = HashMap<Long, MutableSet<EventMetadata>>()
        // Builds a comma-separated id list, for example ids 4, 7 and 9 give "event_id IN (4,7,9)",
        // with no comma after the last id.
        val selection = StringBuilder("event_id IN (")
        for (index in list.indices) {
            selection.append(list[index].id)
            if (index < list.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        val cursor =
            database.query(
                "event_metadata",
                arrayOf("event_id", "name", "value"),
                selection.toString(),
                null,
                null,
                null,
                null
            )
        // The cursor is closed in finally so that an exception while reading rows does not leave
        // it open.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Groups metadata rows by event id, creating the set the first time an id is seen.
                var set = metadataByEventId[eventId]
                if (set == null) {
                    set = HashSet()
                    metadataByEventId[eventId] = set
                }
                set.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            cursor.close()
        }
        // Attach the stored metadata to each loaded event
        val listIterator = list.listIterator()
        // listIterator.set replaces each event in place, so the returned list keeps its loading
        // order. Events that have no metadata rows are left as loaded.
        while (listIterator.hasNext()) {
            val storedEvent = listIterator.next()
            if (metadataByEventId.containsKey(storedEvent.id)) {
                val builder = storedEvent.event.toBuilder()
                val eventId = storedEvent.id
                for (metadata in metadataByEventId[eventId]!!) {
                    builder.addMetadata(metadata.name, metadata.value)
                }
                // Builds a new StoredEvent from a rebuilt copy of the event, keeping the original
                // id and context.
                listIterator.set(StoredEvent(eventId, storedEvent.context, builder.build()))
            }
        }
        return list
    }

    /**
     * Kind 2 deletes event rows by id, and any other kind records dropped-event counts; both
     * return null.
     */
    override fun execute(): Any? {
        when (kind) {
            2 -> {
                val repository = (payload as Uploader).eventStore
                val ids = target as Iterable<*>
                // An empty id collection skips building and running the DELETE statement entirely.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toInClause(ids)
                    repository.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = payload as Uploader
                val droppedCounts = target as HashMap<*, *>
                // Each map entry becomes one dropped-event record: the key names the event, and
                // the Int count is widened to Long.
                for (entry in droppedCounts.entries) {
                    val count = (entry.value as Int).toLong()
                    val eventKey = entry.key as String
                    uploader.metricsStore.recordDroppedEvent(count, DropReason.INVALID_PAYLOD, eventKey)
                }
                return null
            }
        }
    }

    /**
     * Decodes a channel reply. A reply that is not a List means the channel could not be reached.
     * A list of more than one element is an error triple. Otherwise the first element is the
     * value. Kind 21 also rejects a null value and returns a PlatformTile; other kinds report
     * Unit.
     */
    override fun handleResult(reply: Any?) {
        val result: Any?
        if (kind == 21) {
            val channelName = payload
            // For kind 21 the callback actually invoked is the delegate wrapped inside target, not
            // target itself.
            val callback = (target as CallbackWrapper).delegate as CallbackWrapper
            if (reply !is List<*>) {
                result = FailureFactory.create(
                    ApiError(
                        "channel-error",
                        "Unable to establish connection on channel: '${channelName as String}'.",
                        ""
                    )
                )
            } else if (reply.size > 1) {
                // The error reply is laid out as [code, message, details], and details may be
                // null.
                val code = reply[0] as String
                val message = reply[1] as String
                val details = reply[2] as String?
                result = FailureFactory.create(ApiError(code, message, details))
            } else if (reply[0] == null) {
                result = FailureFactory.create(
                    ApiError(
                        "null-error",
                        "Flutter api returned null value for non-null return value.",
                        ""
                    )
                )
            } else {
                result = reply[0] as PlatformTile
            }
            // Success and failure both reach the callback through a single ResultHolder, so the
            // callback must tell them apart by the content.
            callback.invoke(ResultHolder(result))
        } else {
            val callback = target as ResultCallback
            if (reply !is List<*>) {
                val channelName = payload as String
                result = FailureFactory.create(
                    ApiError(
                        "channel-error",
                        "Unable to establish connection on channel: '$channelName'.",
                        ""
                    )
                )
            } else if (reply.size > 1) {
                val code = reply[0] as String
                val message = reply[1] as String
                val details = reply[2] as String?
                result = FailureFactory.create(ApiError(code, message, details))
            } else {
                result = Unit
            }
            callback.invoke(ResultBox(result))
        }
    }

    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            // Kinds 6 through 18 only forward the task to AuthPlugin with target as the callback.
            // Whether a kind uses reportResult or reportCompletion is fixed by its case below.
            6 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            7 -> {
                AuthPlugin.reportCompletion(task, target as TaskCallback)
            }
            8 -> {
                AuthPlugin.reportCompletion(task, target as TaskCallback)
            }
            9 -> {
                AuthPlugin.reportCompletion(task, target as TaskCallback)
            }
            10 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            11 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            12 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            13 -> {
                AuthPlugin.reportCompletion(task, target as TaskCallback)
            }
            14 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            15 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            16 -> {
                AuthPlugin.reportResult(task, target as TaskCallback)
            }
            17 -> {
                AuthPlugin.reportCompletion(task, target as TaskCallback)
            }
            18 -> {
                AuthPlugin.reportCompletion(task, target as TaskCallback)
            }
            19 -> {
                val callback = payload as TaskCallback
                // On success the AccountUser held in target is mapped to user details; the !!
                // throws if UserMapper returns null. A failed task is turned into a failure by
                // AuthPlugin.failureOf.
                if (task.isSuccessful) {
                    val user = target as AccountUser
                    callback.invoke(ResultBox(UserMapper.toUserDetails(user)!!))
                    return
                }
                val failure = AuthPlugin.failureOf(task)
                callback.invoke(ResultBox(failure))
            }
            20 -> {
                val methodResult = target as MethodResult
                if (task.isSuccessful) {
                    methodResult.success(task.result)
                } else {
                    // The top-level error message comes straight from the exception and can be
                    // null, while the details map always carries a message, falling back to fixed
                    // text when there is no exception.
                    val exception = task.exception
                    val message = exception?.message
                    val details = HashMap<String, Any?>()
                    details["code"] = "unknown"
                    if (exception != null) {
                        details["message"] = exception.message
                    } else {
                        details["message"] = "An unknown error has occurred."
                    }
                    methodResult.error("firebase_messaging", message, details)
                }
            }
            else -> {
                // Default branch: the captured intent is handed to the handler whatever the task's
                // outcome.
                val handler = payload as IntentHandler
                val intent = target as Intent
                handler.handleIntent(intent)
            }
        }
    }

    override fun onFailure(exception: Exception) {
        when (kind) {
            1 -> {
                val controller = payload as BeginSignInController
                // Only an ApiException whose status code is in RetryPolicy.retryableCodes counts
                // as interrupted. Every other exception, including one that is not an
                // ApiException, is reported as no credentials.
                val type = if (exception is ApiException &&
                    RetryPolicy.retryableCodes.contains(exception.statusCode)
                ) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = "During begin sign in, failure response from one tap: " + exception.message
                // Maps the type string to an error class: GET_INTERRUPTED gives
                // InterruptedCredentialError and GET_NO_CREDENTIALS gives NoCredentialError.
                val error: CredentialError = when (type) {
                    "GET_CANCELED_TAG" -> {
                        CanceledCredentialError(message)
                    }
                    "GET_INTERRUPTED" -> {
                        InterruptedCredentialError(message)
                    }
                    "GET_NO_CREDENTIALS" -> {
                        NoCredentialError(message)
                    }
                    else -> {
                        GenericCredentialError(message)
                    }
                }
                // The failure task is posted to the controller's executor only when the
                // CancellationSignal passed in as target is not reported as cancelled.
                if (!Cancellation.isCancelled(target as CancellationSignal?)) {
                    controller.getExecutor().execute(
                        BeginSignInFailureTask(
                            controller,
                            error,
                            0
                        )
                    )
                }
            }
            else -> {
                // Same classification as kind 1, but for the sign-in intent flow: the message
                // prefix differs, and a SignInIntentFailureTask is posted instead.
                val controller = payload as SignInIntentController
                val type = if (exception is ApiException &&
                    RetryPolicy.retryableCodes.contains(exception.statusCode)
                ) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = "During get sign-in intent, failure response from one tap: " +
                        exception.message
                val error: CredentialError = when (type) {
                    "GET_CANCELED_TAG" -> {
                        CanceledCredentialError(message)
                    }
                    "GET_INTERRUPTED" -> {
                        InterruptedCredentialError(message)
                    }
                    "GET_NO_CREDENTIALS" -> {
                        NoCredentialError(message)
                    }
                    else -> {
                        GenericCredentialError(message)
                    }
                }
                if (!Cancellation.isCancelled(target as CancellationSignal?)) {
                    controller.getExecutor().execute(SignInIntentFailureTask(controller, error, 1))
                }
            }
        }
    }

    /**
     * Continuation used in task chains. Kind 24 turns a token task into one that yields a pair,
     * and any other kind performs cleanup and then passes the task along unchanged.
     */
    override fun then(task: Task<Any?>): Any? {
        return if (kind == 24) {
            if (!task.isSuccessful) {
                // A failed task is not unwrapped; the chain instead continues with a new failed
                // task carrying the exception from TokenClient.getException.
                return Tasks.forException<Any?>(TokenClient.getException(task))
            }
            val result = task.result as String?
            Tasks.forResult(Pair(result, payload as String?))
        } else {
            val queue = target as RequestQueue
            val key = payload as String?
            synchronized(queue) {
                queue.pending.remove(key)
            }
            // Returning the original task lets later steps in the chain see its real success or
            // failure.
            task
        }
    }
}
