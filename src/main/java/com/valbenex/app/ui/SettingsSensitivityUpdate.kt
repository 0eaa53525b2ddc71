package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Returns a copy with only sensitivity replaced; the value is not range-checked here.
 */
class SettingsSensitivityUpdate(private val v:Int):(AdasSettings)->AdasSettings{ override fun invoke(it:AdasSettings):AdasSettings=it.copy(sensitivity=v) }
