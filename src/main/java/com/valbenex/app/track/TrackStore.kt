/*
 * Records GPS fixes into per-trip CSV files under the app's files directory, and reads them back
 * for listing, loading, deleting and GPX export. onLocation filters and throttles fixes, opens a
 * file lazily on the first accepted point, and closeTrip ends the trip. writer, currentId and
 * lastPoint describe the open trip and are guarded by this object's monitor. Readers flush the
 * writer under that lock before reading, so the active trip's buffered points are included.
 */
package com.valbenex.app.track

import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.valbenex.app.location.GpsInfo
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Трекер поездок: маршрут строим из приходящих GPS-фиксов. Точка маршрута пишется
 * при смещении ≥8 м либо раз в 15 с.
 */
class TrackStore(context: Context) {

    /**
     * Created once at construction. Every trip file here is named <id>.csv, where id is the local
     * start time, so name order is chronological.
     */
    private val dir = File(context.filesDir, "tracks").apply { mkdirs() }

    private var writer: FileWriter? = null
    private var currentId: String? = null
    /**
     * The previous accepted point; null means no trip is open, so the next accepted fix starts
     * one.
     */
    private var lastPoint: TrackPoint? = null
    /**
     * Time of the last point that triggered a flush. It starts at 0, so the first point of the
     * first trip is flushed at once.
     */
    private var lastWriteMs = 0L

    @Synchronized
    fun onLocation(gps: GpsInfo) {
        if (!gps.hasFix || gps.accuracyM > 60f) return   // мусорные фиксы не в трек
        val p = TrackPoint(gps.timestampMs, gps.latitude, gps.longitude, gps.speedKmh)
        val last = lastPoint
        if (last != null) {
            // A silence longer than NEW_TRIP_GAP_MS ends the trip, e.g. 11 min after the last
            // point. closeTrip sets writer to null, so this fix opens a new file below.
            if (p.timeMs - last.timeMs > NEW_TRIP_GAP_MS) closeTrip()
            else {
                val dist = FloatArray(1)
                Location.distanceBetween(last.lat, last.lon, p.lat, p.lon, dist)
                // Distance is in metres from distanceBetween. E.g. a 5 m move after 10 s is
                // dropped, a 5 m move after 16 s is written as a heartbeat point, and a 9 m move
                // is always written.
                val moved = dist[0] >= 8f
                if (!moved && p.timeMs - last.timeMs < 15_000L) return // стоим – не спамим
            }
        }
        // Opening is lazy: only a fix that passes the filters creates a file, named after that
        // fix's own time.
        if (writer == null) openTrip(p.timeMs)
        runCatching {
            writer?.apply {
                // One line per point, in the form time;lat;lon;speed, with dot decimals from
                // Locale.US; load splits these lines on ';'.
                write("${p.timeMs};${String.format(Locale.US, "%.6f", p.lat)};" +
                        "${String.format(Locale.US, "%.6f", p.lon)};" +
                        "${String.format(Locale.US, "%.1f", p.speedKmh)}\n")
                // Flushes only when more than 20 s of fix time have passed since the last flush.
                // Write errors are swallowed by runCatching.
                if (p.timeMs - lastWriteMs > 20_000L) { flush(); lastWriteMs = p.timeMs }
            }
        }
        // Updated even if the write failed, so throttling keeps working.
        lastPoint = p
    }

    @Synchronized
    fun closeTrip() {
        // Close errors are ignored, and state is reset regardless, so the next accepted fix opens
        // a fresh file.
        runCatching { writer?.close() }
        writer = null; currentId = null; lastPoint = null
    }

    private fun openTrip(startMs: Long) {
        // Formatted in the device's default time zone. The file is opened in append mode, so an
        // existing file with this id is extended.
        val id = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startMs))
        currentId = id
        writer = runCatching { FileWriter(File(dir, "$id.csv"), true) }.getOrNull()
        // Runs after the new file exists, so that file is counted among the kept trips.
        cleanup()
    }

    /**
     * Keeps the newest MAX_TRIPS files by name; with 102 files, the two oldest names are deleted.
     */
    private fun cleanup() = dir.listFiles { f -> f.name.endsWith(".csv") }
        ?.sortedBy { it.name }?.let { all ->
            if (all.size > MAX_TRIPS) all.take(all.size - MAX_TRIPS).forEach { it.delete() }
        }

    /** Список поездок (свежие сверху), с короткой сводкой. */
    fun trips(): List<TripInfo> {
        // Flushes under the lock so the open trip's summary includes buffered points; the listing
        // itself runs without the lock.
        synchronized(this) { runCatching { writer?.flush() } }
        val files = dir.listFiles { f -> f.name.endsWith(".csv") } ?: return emptyList()
        // Newest first by name; files with fewer than two readable points are left out.
        return files.sortedByDescending { it.name }.mapNotNull { f -> summarize(f) }
    }

    fun load(id: String): List<TrackPoint> {
        synchronized(this) { runCatching { writer?.flush() } }
        val f = File(dir, "$id.csv")
        if (!f.exists()) return emptyList()
        // Lines with fewer than four fields, or with numbers that fail to parse, are skipped
        // rather than failing the whole load.
        return f.readLines().mapNotNull { line ->
            val p = line.split(';')
            if (p.size < 4) null else runCatching {
                TrackPoint(p[0].toLong(), p[1].toDouble(), p[2].toDouble(), p[3].toFloat())
            }.getOrNull()
        }
    }

    @Synchronized
    fun delete(id: String) {
        // Closing first releases the writer and clears lastPoint, so the next fix starts a new
        // file.
        if (id == currentId) closeTrip()
        File(dir, "$id.csv").delete()
    }

    /** Экспорт .gpx в Download/ValbeNex/. Возвращает путь к файлу или null. */
    fun exportGpx(context: Context, id: String): String? {
        // Reuses load, which flushes the active trip; a missing or empty trip gives null.
        val pts = load(id)
        if (pts.isEmpty()) return null
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // GPX times are written in UTC, with a literal Z.
        iso.timeZone = TimeZone.getTimeZone("UTC")
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"Registrator\" " +
                "xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("<trk><name>Poezdka $id</name><trkseg>\n")
        for (p in pts) {
            sb.append("<trkpt lat=\"${String.format(Locale.US, "%.6f", p.lat)}\" " +
                    "lon=\"${String.format(Locale.US, "%.6f", p.lon)}\"><time>" +
                    "${iso.format(Date(p.timeMs))}</time></trkpt>\n")
        }
        sb.append("</trkseg></trk>\n</gpx>\n")
        val fileName = "trip_$id.gpx"
        val result = runCatching {
            // Before Android 10 the file is written straight into public Downloads; from Android
            // 10 on it goes through MediaStore with a relative path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val d = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "ValbeNex").apply { mkdirs() }
                File(d, fileName).writeText(sb.toString())
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "application/gpx+xml")
                    put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/ValbeNex")
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: error("MediaStore не создал файл")
                resolver.openOutputStream(uri)!!.use { it.write(sb.toString().toByteArray()) }
            }
            "Download/ValbeNex/$fileName"
        }
        // Any failure in either branch is logged and turned into null.
        result.exceptionOrNull()?.let { Log.e(TAG, "GPX", it) }
        return result.getOrNull()
    }

    private fun summarize(f: File): TripInfo? {
        val pts = runCatching { load(f.nameWithoutExtension) }.getOrDefault(emptyList())
        if (pts.size < 2) return null
        var dist = 0.0
        val res = FloatArray(1)
        // Sums straight-line legs between consecutive points in metres, e.g. legs of 400 m and 600
        // m give 1.0 km.
        for (i in 1 until pts.size) {
            Location.distanceBetween(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon, res)
            dist += res[0]
        }
        // Max speed is truncated by toInt, e.g. 87.9 km/h becomes 87.
        return TripInfo(f.nameWithoutExtension, pts.first().timeMs, pts.last().timeMs,
            dist / 1000.0, pts.maxOf { it.speedKmh }.toInt(), pts.size)
    }

    companion object {
        private const val TAG = "ValbeNex-Track"
        private const val MAX_TRIPS = 100
        /**
         * Ten minutes in milliseconds.
         */
        private const val NEW_TRIP_GAP_MS = 10 * 60_000L
    }
}
