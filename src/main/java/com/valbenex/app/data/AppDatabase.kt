package com.valbenex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's SQLite database for the state that belongs to a particular DVR,
 * keyed by the DVR's identity.
 *
 * Each row holds a [DvrProfile]: the per-camera image flips and the
 * hardware-orientation flags, plus when the DVR was last seen.
 *
 * [select] swaps which DVR is "current", loading its row into [current] and
 * creating a row for a brand-new key.
 *
 * The "current" profile is held in a [StateFlow] so observers react to changes.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    /**
     * Starts with an empty key, so updateFlip and setHw do nothing until select is called with a
     * non-empty key.
     */
    private val _current = MutableStateFlow(DvrProfile())

    /** Reactive view of the current DVR's flip profile. */
    val current: StateFlow<DvrProfile> = _current.asStateFlow()

    /**
     * Runs only on a fresh install and creates the full current schema, including the hw columns.
     * Older databases get those columns from onUpgrade instead.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE dvr (
                dvr_key TEXT PRIMARY KEY,
                title TEXT,
                front_mirror INTEGER NOT NULL DEFAULT 0,
                front_flip INTEGER NOT NULL DEFAULT 0,
                rear_mirror INTEGER NOT NULL DEFAULT 0,
                rear_flip INTEGER NOT NULL DEFAULT 0,
                front_hw INTEGER NOT NULL DEFAULT 0,
                rear_hw INTEGER NOT NULL DEFAULT 0,
                last_seen INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
    }

    /**
     * Adding a NOT NULL column to an existing table needs a default in SQLite. Existing version 1
     * rows therefore read as hardware orientation off.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE dvr ADD COLUMN front_hw INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE dvr ADD COLUMN rear_hw INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Switch to the DVR with [key] (loading its row and recording it as seen),
     * or to an empty profile when [key] is empty.
     */
    @Synchronized
    fun select(key: String) {
        if (key.isEmpty()) {
            _current.value = DvrProfile()
            return
        }
        // Re-selecting the same DVR keeps the in-memory profile and does not refresh last_seen.
        if (_current.value.key == key) return
        // The row is read before touch, so a new key loads as an all-false profile. The row touch
        // then creates holds the same column defaults.
        _current.value = load(key)
        touch(key)
    }

    fun load(key: String): DvrProfile =
        readableDatabase.rawQuery(
            "SELECT front_mirror, front_flip, rear_mirror, rear_flip, front_hw, rear_hw FROM dvr " +
                "WHERE dvr_key = ?",
            arrayOf(key)
        ).use { c ->
            if (c.moveToFirst()) {
                // The getInt indices follow the column order of the SELECT above. Reorder both
                // together.
                DvrProfile(
                    key = key,
                    front = CameraFlip(c.getInt(0) != 0, c.getInt(1) != 0),
                    rear = CameraFlip(c.getInt(2) != 0, c.getInt(3) != 0),
                    frontHw = c.getInt(4) != 0,
                    rearHw = c.getInt(5) != 0
                )
            } else {
                // An unknown key gives a default profile but writes nothing. Only touch or save
                // creates the row.
                DvrProfile(key = key)
            }
        }

    /** Replace one camera's flip (channel 2 = rear, anything else = front) with [transform] applied, and persist. */
    @Synchronized
    fun updateFlip(channel: Int, transform: (CameraFlip) -> CameraFlip) {
        val cur = _current.value
        if (cur.key.isEmpty()) return // no active DVR to attach the change to
        val next = if (channel == 2) cur.copy(rear = transform(cur.rear))
                   else cur.copy(front = transform(cur.front))
        save(next)
    }

    /** Set the hardware-orientation flag for one camera and persist it (empty key = no-op). */
    @Synchronized
    fun setHw(channel: Int, hw: Boolean) {
        val cur = _current.value
        // An unchanged flag returns early, which avoids a write and a StateFlow emission.
        if (cur.key.isEmpty() || cur.hwFor(channel) == hw) return
        save(if (channel == 2) cur.copy(rearHw = hw) else cur.copy(frontHw = hw))
    }

    /**
     * Writes every flip and hw column, so the row always matches the profile that is then
     * published.
     */
    private fun save(next: DvrProfile) {
        val cv = ContentValues().apply {
            put("dvr_key", next.key)
            put("front_mirror", if (next.front.mirror) 1 else 0)
            put("front_flip", if (next.front.flip) 1 else 0)
            put("rear_mirror", if (next.rear.mirror) 1 else 0)
            put("rear_flip", if (next.rear.flip) 1 else 0)
            put("front_hw", if (next.frontHw) 1 else 0)
            put("rear_hw", if (next.rearHw) 1 else 0)
            put("last_seen", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("dvr", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        // Observers see the new profile only after the database write has been issued.
        _current.value = next
    }

    /** Record that [key] was just seen (creates the row if needed, without erasing flips). */
    private fun touch(key: String) {
        // Updates only last_seen, so an existing row keeps its stored flips and hw flags.
        val cv = ContentValues().apply { put("last_seen", System.currentTimeMillis()) }
        val updated = writableDatabase.update("dvr", cv, "dvr_key = ?", arrayOf(key))
        if (updated == 0) {
            cv.put("dvr_key", key)
            // The insert is reached only when no row matched. IGNORE keeps an existing row intact
            // if one appears in between.
            writableDatabase.insertWithOnConflict("dvr", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    companion object {
        const val NAME = "registrator.db"
        private const val VERSION = 2

        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking on the volatile field builds one instance per process. The
         * application context keeps the helper from holding an Activity.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: AppDatabase(context.applicationContext).also { instance = it }
            }
    }
}
