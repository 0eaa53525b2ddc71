package com.valbenex.app.adas

/**
 * Отслеживатель знаков: подтверждает знак после повторных распознаваний и ведёт
 * действующие ограничения (скорость, запрет обгона), пока их не отменит знак конца
 * или они не истекут по пройденному пути (без свежего GPS — по времени).
 * Вызывается с одного потока.
 */
class SignTracker {
    /**
     * Events are emitted only on a change. Expiry and switching a sign type off clear the state
     * with no event.
     */
    sealed class Event {
        data class Limit(val kmh: Int) : Event()
        object NoOvertaking : Event()
        object OvertakeAllowed : Event()
        object LimitEnded : Event()
    }

    var state = SignState()
        private set
    val hasRestriction: Boolean get() = state.speedLimit != null || state.noOvertaking

    // Recent hit times per sign class, for confirmation.
    private val seen = HashMap<Int, ArrayDeque<Long>>()
    // Where (odometer) and when each restriction was last confirmed.
    private var limitAtM = 0.0
    private var limitAtMs = 0L
    private var noOvertakeAtM = 0.0
    private var noOvertakeAtMs = 0L

    fun update(
        hits: List<SignHit>,
        nowMs: Long,
        odometerM: Double,
        fresh: Boolean,
        speedSigns: Boolean,
        overtakeSigns: Boolean,
    ): List<Event> {
        val events = ArrayList<Event>()
        // Stale hit times are pruned before counting. With 2 hits per 1500 ms, hits at 0 and 1400
        // ms confirm a sign, but hits at 0 and 1600 ms do not.
        for (q in seen.values) while (q.isNotEmpty() && nowMs - q.first() > CONFIRM_WINDOW_MS) q.removeFirst()
        // distinct() makes several boxes of one class in a single frame count once. A class keeps
        // confirming on every later frame while it is still seen.
        val confirmed = hits.filter { it.score >= MIN_SCORE }.map { it.cls }.distinct().filter { cls ->
            val q = seen.getOrPut(cls) { ArrayDeque() }
            q.addLast(nowMs)
            q.size >= CONFIRM_HITS
        }
        // Work on local copies so that state is replaced once, after all signs are applied.
        var limit = state.speedLimit
        var noOvertake = state.noOvertaking
        for (cls in confirmed) {
            val kmh = SignRecognizer.speedOf(cls)
            val endAll = cls == SignRecognizer.CLS_END_ALL
            if (speedSigns && kmh != null) {
                // Refreshed on every confirming frame, even for the same value, so the limit lasts
                // RANGE_M from the last sighting.
                limitAtM = odometerM; limitAtMs = nowMs
                if (limit != kmh) { limit = kmh; events += Event.Limit(kmh) }
            }
            if (overtakeSigns && cls == SignRecognizer.CLS_NO_OVERTAKING) {
                noOvertakeAtM = odometerM; noOvertakeAtMs = nowMs
                if (!noOvertake) { noOvertake = true; events += Event.NoOvertaking }
            }
            // Runs after the set checks, so an end sign confirmed in the same frame cancels a
            // limit set earlier in the loop. Nothing is emitted if there was no limit.
            if ((endAll || cls == SignRecognizer.CLS_END_SPEED) && limit != null) {
                limit = null; events += Event.LimitEnded
            }
            if ((endAll || cls == SignRecognizer.CLS_END_NO_OVERTAKING) && noOvertake) {
                noOvertake = false; events += Event.OvertakeAllowed
            }
        }
        // A restriction lapses silently after RANGE_M of travel; with no fresh GPS the odometer
        // stands still, so TIMEOUT_MS since the sign applies instead.
        fun expired(atM: Double, atMs: Long) =
            if (fresh) odometerM - atM > RANGE_M else nowMs - atMs > TIMEOUT_MS
        // A disabled sign type drops its restriction at once.
        if (!speedSigns || (limit != null && expired(limitAtM, limitAtMs))) limit = null
        if (!overtakeSigns || (noOvertake && expired(noOvertakeAtM, noOvertakeAtMs))) noOvertake = false
        state = SignState(limit, noOvertake)
        // Logged only when something changed, not on every frame.
        if (events.isNotEmpty()) SignRecognizer.log("$events → $state")
        return events
    }

    companion object {
        /** Знак подтверждён, если распознан CONFIRM_HITS раз за CONFIRM_WINDOW_MS. */
        const val CONFIRM_HITS = 2
        const val CONFIRM_WINDOW_MS = 1_500L
        const val MIN_SCORE = 0.6f
        const val RANGE_M = 3_000.0
        const val TIMEOUT_MS = 5 * 60_000L
    }
}
