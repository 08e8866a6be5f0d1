/*
 * Keeps events in SQLite across three tables. events holds each event's context and payload,
 * event_metadata holds name and value pairs keyed by event id, and dropped_events keeps a running
 * count per log source and reason. recordDroppedEvent writes through getDatabase, while loadEvents
 * reads whichever database it is given.
 */
package persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import events.Event
import events.EventContext
import metrics.DropReason

/** Events waiting for upload, their metadata and the counts of dropped events, kept in SQLite. */
class EventStore(context: Context, val config: Config) : SQLiteOpenHelper(context, "events.db", null, 1) {
    class Config(val loadBatchSize: Int)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, " +
                "extras TEXT, transport_name TEXT NOT NULL, payload TEXT NOT NULL)"
        )
        db.execSQL("CREATE TABLE event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        /**
         * The composite key gives one row per log source and reason, which the upsert in
         * recordDroppedEvent needs.
         */
        db.execSQL(
            "CREATE TABLE dropped_events (log_source TEXT NOT NULL, reason TEXT NOT NULL, " +
                "count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Up to [limit] events of [context], oldest first. */
    fun loadEvents(db: SQLiteDatabase, context: EventContext, limit: Int): MutableList<StoredEvent> {
        val events = ArrayList<StoredEvent>()
        // Priority is matched by its ordinal, so HIGHEST is "2". Null extras compare as '', so a
        // context without extras matches rows whose extras are NULL or ''.
        db.query(
            "events", arrayOf("_id", "transport_name", "payload"),
            "backend_name = ? AND priority = ? AND ifnull(extras, '') = ?",
            arrayOf(context.backendName, context.priority.ordinal.toString(), context.extras ?: ""),
            null, null, "_id", limit.toString()
        ).use {
            // Only the transport name and payload are read here, so each loaded Event has an empty
            // metadata map.
            while (it.moveToNext()) events.add(StoredEvent(it.getLong(0), context, Event(it.getString(1), it.getString(2))))
        }
        return events
    }

    fun recordDroppedEvent(count: Long, reason: DropReason, logSource: String) {
        // On a repeated log source and reason, the new count is added to the old one: recording 2
        // and then 2 leaves 4.
        getDatabase().execSQL(
            "INSERT INTO dropped_events (log_source, reason, count) VALUES (?, ?, ?) " +
                "ON CONFLICT (log_source, reason) DO UPDATE SET count = count + excluded.count",
            arrayOf<Any>(logSource, reason.name, count)
        )
    }

    companion object {
        /** "(4,7,9)" for ids 4, 7 and 9. */
        fun toInClause(ids: Iterable<*>) = ids.joinToString(",", "(", ")")
    }
}
