/*
 * Draws a read-only diagnostics screen from the view model's state flows as label and value rows
 * grouped into DVR, recognition, GPS and device sections. Section headers are drawn by calling
 * DiagnosticsScreenParts members with the row scope and the current composer. Each Function3 class
 * here accepts such a call and runs its Text through composeWith. A frame-rate figure comes from
 * polling the frame counter once a second.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbenex.app.viewmodel.CameraViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Runs a composable body with the composer a compiled lambda was handed: the screen parts call
 * plain Function3 objects, which the runtime's arity check accepts (a composable lambda it wraps
 * would fail it).
 */
internal fun composeWith(composer: Composer, content: @Composable () -> Unit) {
    // Invokes content with the given composer and 0 for the changed argument, so its output is
    // emitted at the caller's position in the composition.
    @Suppress("UNCHECKED_CAST")
    (content as Function2<Composer, Int, Unit>)(composer, 0)
}

// Header row title
internal class DiagnosticsHeaderTitle : Function3<RowScope, Composer, Int, Unit> {
    /**
     * scope and changed are unused; only the composer decides where the title is emitted.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composeWith(composer) {
        Text("Диагностика", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
    }
}

// Section titles
internal class DvrSectionTitle : Function3<RowScope, Composer, Int, Unit> {
    /**
     * The section title classes differ only in the string they pass to SectionTitle.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composeWith(composer) { SectionTitle("Регистратор") }
}

internal class RecognitionSectionTitle : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composeWith(composer) { SectionTitle("Распознавание") }
}

internal class GpsSectionTitle : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composeWith(composer) { SectionTitle("GPS и камеры скорости") }
}

internal class DeviceSectionTitle : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composeWith(composer) { SectionTitle("Устройство") }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = dvrCyan, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
}

/** Диагностика: только чтение — кадры, распознавание, GPS, база камер, регистратор, датчики. */
@Composable
fun DiagnosticsScreen(
    viewModel: CameraViewModel,
    onBack: () -> Unit,
) {
    // Each collectAsState subscription recomposes the screen whenever its flow emits.
    val dvr by viewModel.lorvivanState.collectAsState()
    val adas by viewModel.adasState.collectAsState()
    val gps by viewModel.gps.collectAsState()
    val gnss by viewModel.gnss.collectAsState()
    val camDb by viewModel.camDbState.collectAsState()
    val cams by viewModel.speedCamState.collectAsState()
    // The first snapshot is taken on entry, so the first rate counts only frames seen after the
    // screen opened.
    var frames by remember { mutableStateOf(viewModel.frameStats()) }
    var fps by remember { mutableStateOf(0L) }

    // Frame counters are plain fields of the controller: read once a second, the difference is
    // the frame rate.
    LaunchedEffect(Unit) {
        // The loop runs until the screen leaves composition, which cancels the LaunchedEffect.
        while (true) {
            delay(1000)
            val now = viewModel.frameStats()
            // The rate is the difference between frame totals read one second apart: 1,500 then
            // 1,525 gives 25. A lower second reading shows 0 instead of a negative rate.
            fps = (now.first - frames.first).coerceAtLeast(0)
            frames = now
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF101010)),
    ) {
        // The header part is invoked with the NavHeader lambda's receiver and the current
        // composer.
        NavHeader(onBack) { DiagnosticsScreenParts.header(this, currentComposer, 0) }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row { DiagnosticsScreenParts.dvrTitle(this, currentComposer, 0) }
            // Shows the connection enum name, followed by a dot and the message only when the
            // message is not empty.
            StatusRow("Подключение", dvr.connection.name + dvr.message.let { if (it.isEmpty()) "" else " · $it" })
            StatusRow("Модель", dvr.family?.let { "${it.title} (${dvr.deviceKey})" } ?: "—")
            StatusRow("Прошивка", dvr.firmware.ifEmpty { "—" })
            StatusRow("Запись / карта", "${if (dvr.recording) "идёт" else "нет"} / ${if (dvr.cardInstalled) "есть" else "нет"}")
            // frames.first is the running total, and frames.second is divided by 1024 to show
            // kilobytes.
            StatusRow("Кадры", "${frames.first} (последний ${frames.second / 1024} КБ), $fps кадр/с")

            Row { DiagnosticsScreenParts.recognitionTitle(this, currentComposer, 0) }
            // The ru locale writes a comma as the decimal mark, so 12.5 shows as 12,5.
            StatusRow("Кадр/с: полоса, объекты, знаки", "%.1f / %.1f / %.1f".format(Locale("ru"), adas.laneFps, adas.objectFps, adas.signFps))
            StatusRow("Движок разметки", adas.laneEngine.ifEmpty { "—" })
            StatusRow("Сообщение", adas.message.ifEmpty { "—" })

            Row { DiagnosticsScreenParts.gpsTitle(this, currentComposer, 0) }
            StatusRow(
                "GPS",
                when {
                    // The permission is checked before the enabled flag, and the fix only after
                    // both.
                    !gnss.permission -> "нет разрешения"
                    !gnss.gpsEnabled -> "выключен"
                    // Locale.US keeps a dot in the coordinates. Speed and accuracy are rounded to
                    // whole numbers, so 12.6 km/h shows as 13.
                    gps.hasFix -> "%.5f, %.5f · %.0f км/ч · ±%.0f м".format(Locale.US, gps.latitude, gps.longitude, gps.speedKmh, gps.accuracyM)
                    else -> "поиск спутников"
                },
            )
            StatusRow("Спутники", if (gnss.statusKnown) "${gnss.satellitesUsed} из ${gnss.satellitesVisible}" else "—")
            StatusRow(
                "База камер",
                when {
                    // The checks run in order: an active download hides an error, and an error
                    // hides the last update date.
                    camDb.downloading -> "загрузка ${camDb.progressBytes / 1024} КБ"
                    camDb.error.isNotEmpty() -> camDb.error
                    // A positive updatedAtMs counts as a known update time and is formatted with
                    // Russian month names.
                    camDb.updatedAtMs > 0 -> "${camDb.cams} камер, ${SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(camDb.updatedAtMs))}"
                    camDb.waitingGps -> "ждёт GPS"
                    else -> "нет"
                },
            )
            StatusRow("Камеры рядом", "${cams.loaded}" + cams.status.let { if (it.isEmpty()) "" else " · $it" })

            Row { DiagnosticsScreenParts.deviceTitle(this, currentComposer, 0) }
            // hasAccelerometer may return null, which is shown as a dash.
            StatusRow("Акселерометр", viewModel.hasAccelerometer()?.let { if (it) "есть" else "нет" } ?: "—")
            StatusRow("Служба", if (viewModel.isServiceBound) "подключена" else "не подключена")
        }
    }
}

@Composable
private fun StatusRow(label: String, value: String) {
    // The label takes the remaining width through weight(1f), which pushes the value to the right
    // end.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF1E1E1E))
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 22.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}
