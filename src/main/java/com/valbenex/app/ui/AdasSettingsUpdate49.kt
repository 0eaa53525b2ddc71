package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Returns a copy with only showBoxes replaced; the input is left unchanged.
 */
class AdasSettingsUpdate49(private val v:Boolean):(AdasSettings)->AdasSettings{ override fun invoke(it:AdasSettings):AdasSettings=it.copy(showBoxes=v) }
