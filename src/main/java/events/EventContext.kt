/*
 * Says where and how events are sent. The Builder starts with every field unset, and build throws
 * a NullPointerException unless the backend name and priority were set first.
 */
package events

import transport.Priority

data class EventContext(val backendName: String, val priority: Priority, val extras: String?) {
    class Builder {
        private var backendName: String? = null
        var priority: Priority? = null
        var extras: String? = null

        fun setBackendName(name: String) = apply { backendName = name }

        fun build() = EventContext(backendName!!, priority!!, extras)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
