/*
 * Runs DispatchHandler against an EventStore seeded with five events across several contexts. The
 * tests check which events are loaded for one context, which uploaded ids are deleted and how
 * dropped-event counts add up. Every store opened is closed after each test.
 */
package app.dispatch

import events.EventContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.EventStore
import persistence.StoredEvent
import transport.Priority
import upload.Uploader

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val opened = ArrayList<EventStore>()

    @After
    fun closeStores() = opened.forEach { it.close() }

    private fun store(batchSize: Int) = EventStore(RuntimeEnvironment.getApplication(), EventStore.Config(batchSize)).apply {
        opened += this
        // Row 2 is the loaded context (b, HIGHEST, no extras). Rows 1 and 5 share backend b at
        // other priorities, row 3 has another backend and row 4 has extras x.
        getDatabase().execSQL(
            "INSERT INTO events (_id, backend_name, priority, extras, transport_name, payload) VALUES " +
                "(1, 'b', 0, NULL, 't', 'p1'), (2, 'b', 2, NULL, 't', 'p2'), (3, 'other', 2, NULL, 't', 'p3'), " +
                "(4, 'b', 2, 'x', 't', 'p4'), (5, 'b', 1, NULL, 't', 'p5')"
        )
        // Event 1 gets two metadata pairs; event 3 gets one but never matches.
        getDatabase().execSQL("INSERT INTO event_metadata VALUES (1, 'k', 'v'), (1, 'k2', 'v2'), (3, 'k', 'v')")
    }

    /**
     * apply returns an untyped result, so the cast to List<StoredEvent> is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun load(store: EventStore) =
        DispatchHandler(3, store, EventContext("b", Priority.HIGHEST, null)).apply(store.getDatabase()) as List<StoredEvent>

    private fun ids(store: EventStore) =
        store.getDatabase().rawQuery("SELECT _id FROM events", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }

    @Test
    fun loadsTheContextFirstThenOtherPrioritiesWithMetadata() {
        val events = load(store(10))
        // The context's own event 2 comes first, then b's other-priority events 1 and 5; rows 3
        // and 4 are skipped.
        assertEquals(listOf(2L, 1L, 5L), events.map { it.id })
        // Unlike loadEvents alone, these events carry their metadata: event 1 has both pairs and
        // event 2 has none.
        assertEquals(mapOf("k" to "v", "k2" to "v2"), events[1].event.metadata)
        assertEquals(emptyMap<String, String>(), events[0].event.metadata)
        // Events added to fill the batch keep their own stored priority, DEFAULT for row 1, rather
        // than the requested HIGHEST.
        assertEquals(Priority.DEFAULT, events[1].context.priority)
    }

    @Test
    fun batchLimitStopsTheTopUp() {
        // With a batch size of 2, filling stops after two events, so event 5 is left out.
        assertEquals(listOf(2L, 1L), load(store(2)).map { it.id })
    }

    @Test
    fun deletesUploadedEvents() {
        val store = store(10)
        // Kind 2 removes rows 1 and 3; an empty id list then removes nothing.
        DispatchHandler(2, Uploader(store, store), listOf(1L, 3L)).execute()
        assertEquals(listOf(2L, 4L, 5L), ids(store))
        DispatchHandler(2, Uploader(store, store), emptyList<Long>()).execute()
        assertEquals(listOf(2L, 4L, 5L), ids(store))
    }

    @Test
    fun droppedCountsAddUpPerLogSource() {
        val store = store(10)
        val dropped = DispatchHandler(3, Uploader(store, store), hashMapOf("a" to 2, "b" to 1))
        dropped.execute()
        dropped.execute()
        val counts = store.getDatabase().rawQuery("SELECT log_source, reason, count FROM dropped_events ORDER BY log_source", null)
            .use { c -> List(c.count) { c.moveToNext(); "${c.getString(0)} ${c.getString(1)} ${c.getLong(2)}" } }
        // Two runs double each count: a gives 2+2=4 and b gives 1+1=2, both under INVALID_PAYLOD.
        assertEquals(listOf("a INVALID_PAYLOD 4", "b INVALID_PAYLOD 2"), counts)
    }
}
