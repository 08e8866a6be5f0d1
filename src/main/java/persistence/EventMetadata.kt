/*
 * One name and value pair, as kept in event_metadata.
 */
package persistence

data class EventMetadata(val name: String, val value: String)
