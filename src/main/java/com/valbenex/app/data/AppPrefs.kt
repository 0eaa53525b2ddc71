/*
 * Keeps app-wide settings in one private SharedPreferences file and mirrors the ones that
 * observers watch as StateFlows. At construction the ADAS settings and the FVSM library variant
 * are read once into flows. After that, each write goes to the preferences editor first and then
 * replaces the flow value, so flow and stored value agree as long as every write passes through
 * this class. The other settings have no flow and read straight from preferences on each access. A
 * single shared instance is reached through get.
 */
package com.valbenex.app.data

import android.content.Context
import com.valbenex.app.lorvivan.FvsmLibVariant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is private, so instances come only from the companion's get.
 */
class AppPrefs private constructor(context: Context) {

    /**
     * Must be declared before the flows below, because their initializers read from it and
     * property initializers run in declaration order.
     */
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Filled once from storage at construction; later changes reach it only through updateAdas.
     */
    private val _adas = MutableStateFlow(readAdas())
    val adas: StateFlow<AdasSettings> = _adas.asStateFlow()

    // ── FVSM native library variant ──────────────────────────────────────────

    var fvsmVariant: FvsmLibVariant
        get() = _fvsmVariantFlow.value
        set(v) {
            // Persists the enum by name, which readVariant later turns back with valueOf.
            prefs.edit().putString(KEY_FVSM_VARIANT, v.name).apply()
            // The getter reads this flow rather than preferences, so the flow is the value callers
            // see immediately, even before the asynchronous disk write finishes.
            _fvsmVariantFlow.value = v
        }

    /**
     * Declared below the property that uses it; this works because the getter and setter run only
     * after construction, when this flow already exists.
     */
    private val _fvsmVariantFlow = MutableStateFlow(readVariant())
    val fvsmVariantFlow: StateFlow<FvsmLibVariant> = _fvsmVariantFlow.asStateFlow()

    /** Whether the library variant has already been switched automatically. */
    var fvsmAutoSwitched: Boolean
        get() = prefs.getBoolean(KEY_FVSM_AUTO_SWITCHED, false)
        set(v) { prefs.edit().putBoolean(KEY_FVSM_AUTO_SWITCHED, v).apply() }

    /** Whether the FVSM library runs with the frame layout of newer firmware. */
    var fvsmAltForNewerFirmware: Boolean
        get() = prefs.getBoolean(KEY_FVSM_ALT_NEWER, false)
        set(v) { prefs.edit().putBoolean(KEY_FVSM_ALT_NEWER, v).apply() }

    /** Name of the native library that was last loaded ("" if none recorded). */
    var lastLoadedLibrary: String
        get() = prefs.getString(KEY_LAST_LIB, "") ?: ""
        set(v) { prefs.edit().putString(KEY_LAST_LIB, v).apply() }

    /** Update (APK) address; statistics go to the same address with stat=1. */
    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, null) ?: DEFAULT_UPDATE_URL
        set(v) { prefs.edit().putString(KEY_UPDATE_URL, v).apply() }

    /** Overpass servers for the speed-camera database, tried in this order. */
    var overpassServers: List<String>
        get() = prefs.getString(KEY_OVERPASS, null)?.split('\n') ?: DEFAULT_OVERPASS_SERVERS
        set(v) { prefs.edit().putString(KEY_OVERPASS, v.joinToString("\n")).apply() }

    /** Apply a change to ADAS settings and persist it. */
    @Synchronized
    fun updateAdas(transform: (AdasSettings) -> AdasSettings) {
        // Runs under the instance lock, so two concurrent updates each see the other's result
        // instead of both transforming the same old value and losing one change.
        val next0 = transform(_adas.value)
        // Voice and beep are mutually exclusive; voice wins.
        val next = if (next0.voice && next0.beep) next0.copy(beep = false) else next0
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // Every field of the normalized settings is written, not just the changed ones.
        prefs.edit()
            .putBoolean(KEY_MASTER, next.master)
            .putBoolean(KEY_LANE, next.enabled)
            .putBoolean(KEY_NEURAL, next.neuralLanes)
            .putBoolean(KEY_OVERLAY, next.showOverlay)
            .putInt(KEY_MIN_SPEED, next.minSpeedKmh)
            .putInt(KEY_SENS, next.sensitivity)
            .putInt(KEY_HORIZON, next.horizonPercent)
            .putInt(KEY_CENTER_X, next.centerXPercent)
            .putInt(KEY_HOOD, next.hoodPercent)
            .putBoolean(KEY_CALIBRATED, next.calibrated)
            .putBoolean(KEY_MINI_WINDOW, next.miniWindow)
            .putBoolean(KEY_ANON_STATS, next.anonStats)
            .putBoolean(KEY_OBJECTS, next.objects)
            .putBoolean(KEY_BOXES, next.showBoxes)
            .putBoolean(KEY_FCW, next.fcw)
            .putInt(KEY_FCW_SENS, next.fcwSensitivity)
            .putBoolean(KEY_GO, next.goAlert)
            .putBoolean(KEY_LIGHT, next.trafficLight)
            .putBoolean(KEY_SPEED_SIGNS, next.speedSigns)
            .putBoolean(KEY_OVERTAKE_SIGNS, next.overtakeSigns)
            .putBoolean(KEY_CAMS, next.speedCams)
            .putInt(KEY_CAM_TOL, next.camTolerance)
            .putBoolean(KEY_AUTOLOCK, next.autoLock)
            .putInt(KEY_AUTOLOCK_SENS, next.autoLockSensitivity)
            .putBoolean(KEY_TRACK, next.track)
            .putBoolean(KEY_VOICE, next.voice)
            .putBoolean(KEY_BEEP, next.beep)
            .putBoolean(KEY_VISUAL, next.visual)
            .putBoolean(KEY_VOICE_CONFIRM, next.voiceConfirm)
            .apply()
        // Published last, so observers receive the normalized value (for example voice=true,
        // beep=true arrives as beep=false). Because StateFlow skips equal values, a transform that
        // changes nothing emits nothing.
        _adas.value = next
    }

    /**
     * Each stored key falls back to the matching field of a default AdasSettings, so a missing key
     * yields that field's default while the other keys keep their stored values.
     */
    private fun readAdas(): AdasSettings {
        val d = AdasSettings()
        return AdasSettings(
            master = prefs.getBoolean(KEY_MASTER, d.master),
            enabled = prefs.getBoolean(KEY_LANE, d.enabled),
            neuralLanes = prefs.getBoolean(KEY_NEURAL, d.neuralLanes),
            showOverlay = prefs.getBoolean(KEY_OVERLAY, d.showOverlay),
            minSpeedKmh = prefs.getInt(KEY_MIN_SPEED, d.minSpeedKmh),
            sensitivity = prefs.getInt(KEY_SENS, d.sensitivity),
            horizonPercent = prefs.getInt(KEY_HORIZON, d.horizonPercent),
            centerXPercent = prefs.getInt(KEY_CENTER_X, d.centerXPercent),
            hoodPercent = prefs.getInt(KEY_HOOD, d.hoodPercent),
            calibrated = prefs.getBoolean(KEY_CALIBRATED, d.calibrated),
            miniWindow = prefs.getBoolean(KEY_MINI_WINDOW, d.miniWindow),
            anonStats = prefs.getBoolean(KEY_ANON_STATS, d.anonStats),
            objects = prefs.getBoolean(KEY_OBJECTS, d.objects),
            showBoxes = prefs.getBoolean(KEY_BOXES, d.showBoxes),
            fcw = prefs.getBoolean(KEY_FCW, d.fcw),
            fcwSensitivity = prefs.getInt(KEY_FCW_SENS, d.fcwSensitivity),
            goAlert = prefs.getBoolean(KEY_GO, d.goAlert),
            trafficLight = prefs.getBoolean(KEY_LIGHT, d.trafficLight),
            speedSigns = prefs.getBoolean(KEY_SPEED_SIGNS, d.speedSigns),
            overtakeSigns = prefs.getBoolean(KEY_OVERTAKE_SIGNS, d.overtakeSigns),
            speedCams = prefs.getBoolean(KEY_CAMS, d.speedCams),
            camTolerance = prefs.getInt(KEY_CAM_TOL, d.camTolerance),
            autoLock = prefs.getBoolean(KEY_AUTOLOCK, d.autoLock),
            autoLockSensitivity = prefs.getInt(KEY_AUTOLOCK_SENS, d.autoLockSensitivity),
            track = prefs.getBoolean(KEY_TRACK, d.track),
            voice = prefs.getBoolean(KEY_VOICE, d.voice),
            beep = prefs.getBoolean(KEY_BEEP, d.beep),
            visual = prefs.getBoolean(KEY_VISUAL, d.visual),
            voiceConfirm = prefs.getBoolean(KEY_VOICE_CONFIRM, d.voiceConfirm),
        )
    }

    /**
     * A missing key reads as A. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException, which runCatching turns into A as well.
     */
    private fun readVariant(): FvsmLibVariant = runCatching {
        FvsmLibVariant.valueOf(prefs.getString(KEY_FVSM_VARIANT, null) ?: "A")
    }.getOrDefault(FvsmLibVariant.A)

    companion object {
        // These key strings are the on-disk identity of each setting; renaming one leaves the old
        // value unread, and the getter returns its default.
        private const val KEY_FVSM_VARIANT = "fvsm_variant"
        private const val KEY_FVSM_AUTO_SWITCHED = "fvsm_auto_switched"
        private const val KEY_FVSM_ALT_NEWER = "fvsm_alt_newer_firmware"
        private const val KEY_LAST_LIB = "last_lib"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_OVERPASS = "overpass_servers"
        // Returned by updateUrl whenever no URL has been stored.
        const val DEFAULT_UPDATE_URL = "https://updates.example/index.php?id=301"
        // Returned whole when no server list is stored. A stored list is kept as one
        // newline-joined string and split back on newlines.
        val DEFAULT_OVERPASS_SERVERS = listOf(
            "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
            "https://overpass-api.de/api/interpreter",
            "https://overpass.kumi.systems/api/interpreter",
        )

        // Each ADAS key is written by updateAdas and read by readAdas. Both lists must name the
        // same keys for a setting to survive a restart.
        private const val KEY_MASTER = "v14_master"
        private const val KEY_LANE = "v14_lane"
        private const val KEY_NEURAL = "v14_neural"
        private const val KEY_OVERLAY = "v14_overlay"
        private const val KEY_MIN_SPEED = "v14_min_speed"
        private const val KEY_SENS = "v14_sensitivity"
        private const val KEY_HORIZON = "v14_horizon"
        private const val KEY_CENTER_X = "v14_center_x"
        private const val KEY_HOOD = "v14_hood"
        private const val KEY_CALIBRATED = "v14_calibrated"
        private const val KEY_MINI_WINDOW = "v14_mini_window"
        private const val KEY_ANON_STATS = "v14_anon_stats"
        private const val KEY_OBJECTS = "v14_objects"
        private const val KEY_BOXES = "v14_boxes"
        private const val KEY_FCW = "v14_fcw"
        private const val KEY_FCW_SENS = "v14_fcw_sens"
        private const val KEY_GO = "v14_go"
        private const val KEY_LIGHT = "v14_light"
        private const val KEY_SPEED_SIGNS = "v14_speed_signs"
        private const val KEY_OVERTAKE_SIGNS = "v14_overtake_signs"
        private const val KEY_CAMS = "v14_cams"
        private const val KEY_CAM_TOL = "v14_cam_tolerance"
        private const val KEY_AUTOLOCK = "v14_autolock"
        private const val KEY_AUTOLOCK_SENS = "v14_autolock_sens"
        private const val KEY_TRACK = "v14_track"
        private const val KEY_VOICE = "v14_voice"
        private const val KEY_BEEP = "v14_beep"
        private const val KEY_VISUAL = "v14_visual"
        private const val KEY_VOICE_CONFIRM = "v14_voice_confirm"

        // Volatile makes a fully built instance visible to other threads on the first, unlocked
        // read in get.
        @Volatile private var instance: AppPrefs? = null

        // Double-checked locking: the fast path returns the existing instance without locking, and
        // the locked second check keeps two racing threads from each building one.
        fun get(context: Context): AppPrefs =
            instance ?: synchronized(this) {
                // Holds the application context rather than the caller's, so the singleton does
                // not keep an activity alive.
                instance ?: AppPrefs(context.applicationContext).also { instance = it }
            }
    }
}
