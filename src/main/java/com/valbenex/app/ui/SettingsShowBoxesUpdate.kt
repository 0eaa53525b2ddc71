package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Returns a copy with only showBoxes replaced; the input is left unchanged.
 */
class SettingsShowBoxesUpdate(private val v:Boolean):(AdasSettings)->AdasSettings{ override fun invoke(it:AdasSettings):AdasSettings=it.copy(showBoxes=v) }
