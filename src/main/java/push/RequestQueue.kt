/*
 * Exposes one PendingMap that callers add to and remove from directly.
 */
package push

import collection.PendingMap

class RequestQueue {
    val pending = PendingMap()
}
