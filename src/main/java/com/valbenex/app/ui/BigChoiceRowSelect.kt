package com.valbenex.app.ui

/**
 * Callback object bound to one value, so each row passes its own fixed Int to onSelect when
 * invoked.
 */
private class BigChoiceRowSelect(private val onSelect: (Int) -> Unit, private val value: Int) : () -> Unit { override fun invoke() = onSelect(value) }
