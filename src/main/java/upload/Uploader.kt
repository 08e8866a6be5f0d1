package upload

import persistence.EventStore

/**
 * Holds the event store and the metrics store; tests pass one store for both.
 */
class Uploader(val eventStore: EventStore, val metricsStore: EventStore)
