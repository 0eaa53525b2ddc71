/*
 * At construction, loads every VoicePrompt clip plus four beeps into one SoundPool. The clips are
 * keyed by raw resource id, so both play overloads look up the same map.
 */
package com.valbenex.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.annotation.RawRes
import com.valbenex.app.R

/** Проигрывает голосовые подсказки и сигналы; все ролики загружаются заранее. */
class VoicePlayer(context: Context) {
    /**
     * At most two clips can sound at once. Speech content for navigation guidance tells the system
     * how to route and mix the audio.
     */
    private val pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    ).build()
    /**
     * Maps each raw resource id to the sound id that load returned.
     */
    private val sounds: Map<Int, Int> =
        (VoicePrompt.entries.map { it.res } + listOf(R.raw.beep_danger, R.raw.beep_go, R.raw.beep_info, R.raw.beep_lock))
            .associateWith { pool.load(context, it, 1) }

    fun play(prompt: VoicePrompt) = play(prompt.res)

    /** Ролик из res/raw (подсказка или сигнал); SoundPool сам потокобезопасен. */
    fun play(@RawRes res: Int) {
        // A resource that was never loaded is ignored. Each clip plays at full volume on both
        // channels, with priority 1, no loop and normal rate.
        sounds[res]?.let { pool.play(it, 1f, 1f, 1, 0, 1f) }
    }
}
