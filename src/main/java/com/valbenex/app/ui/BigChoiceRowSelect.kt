/*
 * Renders a wrapping row of large rounded choice buttons. A button turns dvrBlue when its value
 * equals selected, otherwise it uses buttonBg, and a tap reports that button's value through
 * onSelect. BigChoiceRowSelect is a small function object that binds onSelect to one option's
 * value, giving each button its own click handler. No state is kept here: the caller owns the
 * selection and must pass the new value back as selected for the highlight to move.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * invoke forwards the bound value, so an instance built with value 3 calls onSelect(3) on each
 * tap.
 */
private class BigChoiceRowSelect(private val onSelect: (Int) -> Unit, private val value: Int) : () -> Unit { override fun invoke() = onSelect(value) }

/** Ряд крупных кнопок выбора (переносится на следующую строку): значение каждой кнопки — первое в паре, подпись — второе. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BigChoiceRow(options: List<Pair<Int, String>>, selected: Int, onSelect: (Int) -> Unit) {
    // The same 12 dp gap separates buttons on one line and lines that wrap.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // If a value appears twice in options, both buttons highlight together and both report the
        // same value.
        for ((value, label) in options) {
            // Padding comes after clip, background and clickable, so the colour and the tap area
            // both cover the 22 dp side padding.
            Box(
                Modifier
                    .heightIn(min = 64.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (value == selected) dvrBlue else buttonBg)
                    .clickable(onClick = BigChoiceRowSelect(onSelect, value))
                    .padding(horizontal = 22.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
