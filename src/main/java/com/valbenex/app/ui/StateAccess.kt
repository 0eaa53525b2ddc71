package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.track.TripInfo

// Reads and writes of the screens' state holders, for the screens' handler classes.

internal fun currentLorvivanState(s: State<LorvivanState>): LorvivanState = s.value

internal fun setBanner(state: MutableState<String?>, v: String?) { state.value = v }

internal fun setControlsVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun setConfirmDeleteTrip(s: MutableState<TripInfo?>, v: TripInfo?) { s.value = v }

internal fun setTripMapMessage(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * A banner state whose writes go to [onBanner]: lets the handlers that write a banner state
 * report to a screen that takes a callback.
 */
internal class BannerSink<T>(initial: T, private val onBanner: (T) -> Unit) : MutableState<T> {
    /**
     * Every write reaches onBanner, even one equal to the current value; the initial value is
     * never reported.
     */
    override var value: T = initial
        set(v) { field = v; onBanner(v) }
    override fun component1(): T = value
    /**
     * The setter from destructuring writes through value, so it also reaches onBanner.
     */
    override fun component2(): (T) -> Unit = { value = it }
}
