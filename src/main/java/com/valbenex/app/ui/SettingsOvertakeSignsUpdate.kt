package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Returns a copy with only overtakeSigns replaced; the input is left unchanged.
 */
class SettingsOvertakeSignsUpdate(private val v:Boolean):(AdasSettings)->AdasSettings{ override fun invoke(it:AdasSettings):AdasSettings=it.copy(overtakeSigns=v) }
