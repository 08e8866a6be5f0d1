/*
 * An Event is immutable. Its Builder copies the metadata into a mutable map, where adding a name
 * again replaces the old value, and build returns a copy that holds that map.
 */
package events

/** An event as sent: its transport name, payload and metadata. */
data class Event(val transportName: String, val payload: String, val metadata: Map<String, String> = emptyMap()) {
    fun toBuilder() = Builder(this)

    class Builder(private val event: Event) {
        private val metadata = event.metadata.toMutableMap()

        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        fun build() = event.copy(metadata = metadata)
    }
}
