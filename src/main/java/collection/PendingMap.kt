package collection

import com.google.android.gms.tasks.Task

/** Requests in flight, by key. */
class PendingMap : HashMap<String?, Task<*>>()
