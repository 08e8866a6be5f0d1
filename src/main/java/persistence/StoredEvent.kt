/*
 * An event together with its row id and the context it was stored under.
 */
package persistence

import events.Event
import events.EventContext

data class StoredEvent(val id: Long, val context: EventContext, val event: Event)
