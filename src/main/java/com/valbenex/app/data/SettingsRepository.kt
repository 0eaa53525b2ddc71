/*
 * Stores recording settings in a Preferences DataStore file named "settings" and exposes them as a
 * stream of DvrSettings. Reads go through settingsFlow, which rebuilds a full DvrSettings from
 * each stored snapshot. The suspend setters each write one or two keys in a single edit, and
 * collectors of the flow then get the new values.
 */
package com.valbenex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valbenex.app.util.Constants
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore instance for this file, shared by every Context that uses the
 * extension.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Зберігає налаштування запису в DataStore.
 */
class SettingsRepository(private val context: Context) {

    // These key strings are the names saved on disk, so renaming one leaves earlier saved values
    // unread.
    private object Keys {
        val PREVIEW_WIDTH = intPreferencesKey("preview_width")
        val PREVIEW_HEIGHT = intPreferencesKey("preview_height")
        val MIRROR_H = booleanPreferencesKey("mirror_horizontal")
        val MIRROR_V = booleanPreferencesKey("mirror_vertical")
        val SEGMENT_MIN = intPreferencesKey("segment_duration_min")
        val MIN_FREE_MB = longPreferencesKey("min_free_space_mb")
        val RECORD_AUDIO = booleanPreferencesKey("record_audio")
    }

    // Any key never written falls back to a default, which means mirroring is off and audio is on.
    val settingsFlow: Flow<DvrSettings> =
        context.dataStore.data.map { prefs ->
            DvrSettings(
                previewWidth = prefs[Keys.PREVIEW_WIDTH] ?: Constants.DEFAULT_PREVIEW_WIDTH,
                previewHeight = prefs[Keys.PREVIEW_HEIGHT] ?: Constants.DEFAULT_PREVIEW_HEIGHT,
                mirrorHorizontal = prefs[Keys.MIRROR_H] ?: false,
                mirrorVertical = prefs[Keys.MIRROR_V] ?: false,
                segmentDurationMin = prefs[Keys.SEGMENT_MIN] ?: Constants.DEFAULT_SEGMENT_DURATION_MIN,
                minFreeSpaceMb = prefs[Keys.MIN_FREE_MB] ?: Constants.DEFAULT_MIN_FREE_SPACE_MB,
                recordAudio = prefs[Keys.RECORD_AUDIO] ?: true
            )
        }

    // Width and height go into one edit, so a collector never sees a new width with the old
    // height.
    suspend fun setPreviewSize(width: Int, height: Int) {
        context.dataStore.edit {
            it[Keys.PREVIEW_WIDTH] = width
            it[Keys.PREVIEW_HEIGHT] = height
        }
    }

    suspend fun setMirror(horizontal: Boolean, vertical: Boolean) {
        context.dataStore.edit {
            it[Keys.MIRROR_H] = horizontal
            it[Keys.MIRROR_V] = vertical
        }
    }

    // The value is clamped to 1–30 before it is stored, so 45 is saved as 30 and 0 as 1.
    suspend fun setSegmentDurationMin(minutes: Int) {
        context.dataStore.edit { it[Keys.SEGMENT_MIN] = minutes.coerceIn(1, 30) }
    }

    // Values below 100 are raised to 100, so 50 is saved as 100, and there is no upper limit.
    suspend fun setMinFreeSpaceMb(mb: Long) {
        context.dataStore.edit { it[Keys.MIN_FREE_MB] = mb.coerceAtLeast(100L) }
    }

    suspend fun setRecordAudio(enabled: Boolean) {
        context.dataStore.edit { it[Keys.RECORD_AUDIO] = enabled }
    }
}
