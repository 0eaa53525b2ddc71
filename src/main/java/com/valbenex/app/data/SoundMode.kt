package com.valbenex.app.data

/** Режим звуку: голос, бімкання або без звуку. */
enum class SoundMode { VOICE, BEEP, OFF }
