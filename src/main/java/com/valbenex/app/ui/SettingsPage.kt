/*
 * Settings screen in one scrolling column, reading ADAS, recording, DVR, speed-camera database and
 * update state from the two view models as Compose state. ADAS rows go through AdasSwitch and
 * AdasChoice, which turn a new value into an updater and pass it to updateAdas; recording rows
 * call SettingsViewModel setters directly. DVR rows are enabled only while the DVR is connected
 * and its commands are ready. Destructive actions only set confirm; the dialog chosen by that
 * value clears it and runs the action. SettingCard gives every row the same card and dims disabled
 * ones.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbenex.app.R
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.CameraFlip
import com.valbenex.app.lorvivan.FvsmLibVariant
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.SettingsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared three-step options; the keys 1 to 3 are the values written into the settings, the strings
 * only label them.
 */
private val Levels = listOf(1 to "Низкая", 2 to "Средняя", 3 to "Высокая")

/**
 * Настройки: переходы к диагностике, поездкам и калибровке; ADAS; запись; регистратор;
 * накопитель; база камер; обновление; сброс; о приложении.
 */
@Composable
fun SettingsScreen(
    settingsViewModel: SettingsViewModel,
    cameraViewModel: CameraViewModel,
    onBack: () -> Unit,
    onDiagnostics: () -> Unit,
    onTrips: () -> Unit,
    onCalibration: () -> Unit,
) {
    val adas by cameraViewModel.adasSettings.collectAsState()
    val rec by settingsViewModel.settings.collectAsState()
    val dvr by cameraViewModel.lorvivanState.collectAsState()
    val profile by cameraViewModel.dvrProfile.collectAsState()
    val camDb by cameraViewModel.camDbState.collectAsState()
    val update by cameraViewModel.updateState.collectAsState()
    val variant by cameraViewModel.fvsmVariant.collectAsState()
    // Which confirmation is open: "storage", "card" or "reset"; null while none is.
    var confirm by remember { mutableStateOf<String?>(null) }
    // Result text of the last storage format, shown under the format button once the callback has
    // answered.
    var formatResult by remember { mutableStateOf<String?>(null) }
    // Gates every DVR command on this screen: rows and buttons are dimmed and do nothing while it
    // is false.
    val ready = dvr.isConnected && dvr.commandsReady

    Column(Modifier.fillMaxSize().background(Color(0xFF101010))) {
        // The header content comes from SettingsScreenParts.header, drawn inside the NavHeader row
        // with its back action.
        NavHeader(onBack) { SettingsScreenParts.header(this, currentComposer, 0) }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each of these only calls the screen's navigation callback.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                DialogButton("Диагностика", buttonBg, onDiagnostics)
                DialogButton("Поездки", buttonBg, onTrips)
                DialogButton("Калибровка", buttonBg, onCalibration)
            }

            Section("Помощь водителю")
            // Each updater is a constructor reference such as ::SettingsOvertakeSignsUpdate, which
            // takes the new value and returns a function copying AdasSettings with one field
            // replaced.
            AdasSwitch(cameraViewModel, "Помощник водителя включен", adas.master, ::SettingsMasterUpdate)
            AdasSwitch(cameraViewModel, "Контроль полосы", adas.enabled, ::SettingsLaneControlUpdate)
            AdasSwitch(cameraViewModel, "Нейросеть для разметки", adas.neuralLanes, ::SettingsNeuralLanesUpdate)
            AdasSwitch(cameraViewModel, "Показывать разметку", adas.showOverlay, ::SettingsShowOverlayUpdate)
            // Key 0 means the lane control works at any speed and is labelled "Всегда"; the others
            // show their km/h.
            AdasChoice(cameraViewModel, "Контроль полосы от скорости", listOf(0, 30, 50, 70, 90).map { it to if (it == 0) "Всегда" else "$it км/ч" }, adas.minSpeedKmh, ::SettingsMinSpeedUpdate)
            AdasChoice(cameraViewModel, "Чувствительность полосы", Levels, adas.sensitivity, ::SettingsSensitivityUpdate)
            AdasSwitch(cameraViewModel, "Распознавание объектов", adas.objects, ::SettingsObjectsUpdate)
            AdasSwitch(cameraViewModel, "Рамки объектов", adas.showBoxes, ::SettingsShowBoxesUpdate)
            AdasSwitch(cameraViewModel, "Предупреждение о столкновении", adas.fcw, ::SettingsFcwUpdate)
            AdasChoice(cameraViewModel, "Чувствительность предупреждения", Levels, adas.fcwSensitivity, ::SettingsFcwSensitivityUpdate)
            AdasSwitch(cameraViewModel, "Впереди тронулись", adas.goAlert, ::SettingsGoAlertUpdate)
            AdasSwitch(cameraViewModel, "Красный сигнал светофора", adas.trafficLight, ::SettingsTrafficLightUpdate)
            AdasSwitch(cameraViewModel, "Знаки ограничения скорости", adas.speedSigns, ::SettingsSpeedSignsUpdate)
            AdasSwitch(cameraViewModel, "Знаки «Обгон запрещен»", adas.overtakeSigns, ::SettingsOvertakeSignsUpdate)
            AdasSwitch(cameraViewModel, "Предупреждение о камерах", adas.speedCams, ::SettingsSpeedCamsUpdate)
            // Allowed excess over a camera's limit; 0 is shown as "+0 км/ч" rather than a special
            // label.
            AdasChoice(cameraViewModel, "Допуск превышения", listOf(0, 5, 10, 20).map { it to "+$it км/ч" }, adas.camTolerance, ::SettingsCamToleranceUpdate)
            AdasSwitch(cameraViewModel, "Сохранять запись при ударе", adas.autoLock, ::SettingsAutoLockUpdate)
            AdasChoice(cameraViewModel, "Чувствительность к удару", Levels, adas.autoLockSensitivity, ::SettingsAutoLockSensitivityUpdate)
            AdasSwitch(cameraViewModel, "Записывать трек поездки", adas.track, ::SettingsTrackUpdate)
            AdasSwitch(cameraViewModel, "Голосовые подсказки", adas.voice, ::SettingsVoiceUpdate)
            AdasSwitch(cameraViewModel, "Звуковой сигнал", adas.beep, ::SettingsBeepUpdate)
            AdasSwitch(cameraViewModel, "Предупреждения на экране", adas.visual, ::SettingsVisualUpdate)
            AdasSwitch(cameraViewModel, "Голосом подтверждать команды", adas.voiceConfirm, ::SettingsVoiceConfirmUpdate)
            AdasSwitch(cameraViewModel, "Мини-окно поверх приложений", adas.miniWindow, ::SettingsMiniWindowUpdate)
            AdasSwitch(cameraViewModel, "Анонимная статистика", adas.anonStats, ::SettingsAnonStatsUpdate)

            Section("Запись с USB-камеры")
            // Preview sizes reported for camera 0; when none are reported, three common sizes are
            // offered instead.
            val sizes = cameraViewModel.getAllPreviewSizes(0).map { it.width to it.height }
                .ifEmpty { listOf(640 to 480, 1280 to 720, 1920 to 1080) }
            // The selected key is the index of the stored size; indexOf gives -1 when it is not in
            // the list, which matches none of the keys 0 to n-1.
            SettingChoice(
                stringResource(R.string.settings_resolution),
                sizes.mapIndexed { i, (w, h) -> i to "${w}×$h" },
                sizes.indexOf(rec.previewWidth to rec.previewHeight),
            ) { settingsViewModel.setPreviewSize(sizes[it].first, sizes[it].second) }
            // setMirror takes both axes, so each switch passes the other axis's current value
            // unchanged.
            SettingSwitch(stringResource(R.string.settings_flip_h), rec.mirrorHorizontal) { settingsViewModel.setMirror(it, rec.mirrorVertical) }
            SettingSwitch(stringResource(R.string.settings_flip_v), rec.mirrorVertical) { settingsViewModel.setMirror(rec.mirrorHorizontal, it) }
            SettingChoice(stringResource(R.string.settings_segment_length), listOf(1, 2, 3, 5, 10).map { it to "$it мин" }, rec.segmentDurationMin) { settingsViewModel.setSegmentDurationMin(it) }
            // minFreeSpaceMb is a Long, so it is narrowed for the Int keys and widened again on
            // selection.
            SettingChoice(stringResource(R.string.settings_min_free_space), listOf(100, 500, 1000, 2000).map { it to "$it МБ" }, rec.minFreeSpaceMb.toInt()) { settingsViewModel.setMinFreeSpaceMb(it.toLong()) }
            SettingSwitch("Записывать звук", rec.recordAudio) { settingsViewModel.setRecordAudio(it) }
            // Only opens the confirmation; the format runs from the dialog.
            DialogButton(stringResource(R.string.btn_format_storage), dvrRed) { confirm = "storage" }
            formatResult?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 20.sp) }

            Section("Регистратор")
            // The rear channel's rows appear only when the DVR reports a second camera.
            for (ch in if (dvr.dualCamera) listOf(1, 2) else listOf(1)) {
                val flip: CameraFlip = profile.forChannel(ch)
                val cam = if (ch == 2) "Задняя камера" else "Передняя камера"
                // setFlip gets the channel and an updater object carrying only the changed field,
                // mirror here and flip below.
                SettingSwitch("$cam: ${stringResource(R.string.settings_flip_h)}", flip.mirror) { cameraViewModel.setFlip(ch, SettingsCameraMirrorUpdate(it)) }
                SettingSwitch("$cam: ${stringResource(R.string.settings_flip_v)}", flip.flip) { cameraViewModel.setFlip(ch, SettingsCameraFlipUpdate(it)) }
            }
            val durations = cameraViewModel.videoDurations()
            SettingChoice(
                "Длина ролика",
                durations.map { it to "$it мин" },
                dvr.videoDurationMin.takeIf { it > 0 } ?: dvr.videoDuration,
                ready,
            ) { cameraViewModel.setVideoDuration(it) }
            val resolutions = cameraViewModel.resolutions()
            // The resolution row is left out when the view model offers no resolutions.
            if (resolutions.isNotEmpty()) {
                SettingChoice("Разрешение регистратора", resolutions, dvr.resolution, ready) { cameraViewModel.setResolution(it) }
            }
            // The watermark row is shown only for DVRs that report watermark support.
            if (cameraViewModel.supportsWatermark()) {
                SettingSwitch("Водяной знак", dvr.isWaterMark, ready) { cameraViewModel.toggleWatermark() }
            }
            // The row's alpha dims both buttons while not ready, and each gets SettingsScreenNoOp
            // so taps do nothing.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.alpha(if (ready) 1f else 0.4f)) {
                DialogButton("Форматировать карту", dvrRed, if (ready) ({ confirm = "card" }) else SettingsScreenNoOp)
                DialogButton("Синхронизировать часы", buttonBg, if (ready) cameraViewModel::syncTime else SettingsScreenNoOp)
            }
            // Variants are keyed by ordinal, and the chosen key maps back through entries to the
            // variant.
            SettingChoice("Библиотека FVSM", FvsmLibVariant.entries.map { it.ordinal to it.title }, variant.ordinal) {
                cameraViewModel.setFvsmVariant(FvsmLibVariant.entries[it])
            }

            Section("Камеры скорости")
            Note(
                when {
                    camDb.downloading -> "Загрузка базы… ${camDb.progressBytes / 1024} КБ"
                    camDb.waitingGps -> "Ждем сигнал GPS, чтобы загрузить камеры рядом"
                    camDb.error.isNotEmpty() -> camDb.error
                    camDb.updatedAtMs == 0L -> "База камер еще не загружена"
                    else -> "Камер в базе: ${camDb.cams}, обновлена " +
                        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(camDb.updatedAtMs))
                },
            )
            // While a download runs, the button does nothing, so a second download cannot start
            // from here.
            DialogButton("Обновить базу камер", buttonBg, if (camDb.downloading) SettingsScreenNoOp else SettingsRefreshSpeedCamDb(cameraViewModel))

            Section("Обновление")
            Note(
                when {
                    // As with the camera database, the first match wins; the last case shows
                    // checkResult, or the error when checkResult is empty.
                    update.downloading -> "Загрузка… ${update.progress}%"
                    update.checking -> "Проверка…"
                    update.available -> "Доступна версия ${update.versionName}"
                    else -> update.checkResult.ifEmpty { update.error }
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A check already running turns the button into a no-op.
                DialogButton("Проверить обновления", buttonBg, if (update.checking) SettingsScreenNoOp else CheckUpdateAction(cameraViewModel))
                // The install button appears only when a newer version is available and does
                // nothing while it downloads.
                if (update.available) {
                    DialogButton("Установить", dvrGreen, if (update.downloading) SettingsScreenNoOp else StartUpdateAction(cameraViewModel))
                }
            }

            Section("Сброс")
            // Only opens the reset confirmation; the reset itself runs from the dialog.
            DialogButton("Сбросить все настройки", dvrRed) { confirm = "reset" }

            Section(stringResource(R.string.settings_about))
            Note(stringResource(R.string.settings_about_version, currentVersionName()))
            // The text depends only on whether the DVR is connected.
            Note(
                stringResource(
                    if (dvr.isConnected) R.string.settings_about_usb_connected else R.string.settings_about_usb_disconnected,
                ),
            )
        }
    }

    // Exactly one dialog at a time; each confirm action clears confirm before starting its work,
    // so the dialog closes at once.
    when (confirm) {
        "storage" -> BigConfirmDialog(
            stringResource(R.string.settings_format_confirm_title),
            stringResource(R.string.settings_format_confirm_text),
            stringResource(R.string.dialog_confirm),
            {
                confirm = null
                // The callback's result replaces formatResult, which shows under the format
                // button.
                cameraViewModel.formatStorage { ok -> formatResult = if (ok) "Накопитель отформатирован" else "Не удалось отформатировать накопитель" }
            },
            { confirm = null },
        )
        "card" -> BigConfirmDialog(
            "Форматировать карту?",
            "Все записи на карте регистратора будут удалены. Продолжить?",
            stringResource(R.string.dialog_confirm),
            { confirm = null; cameraViewModel.formatCard() },
            { confirm = null },
        )
        "reset" -> BigConfirmDialog(
            "Сбросить настройки?",
            "Настройки, поездки и база камер будут удалены, приложение перезапустится. Видеозаписи останутся.",
            "Сбросить",
            { confirm = null; cameraViewModel.factoryReset() },
            { confirm = null },
        )
    }
}

// Every ADAS row writes through updateAdas with its own updater.
@Composable
private fun AdasSwitch(vm: CameraViewModel, title: String, on: Boolean, upd: (Boolean) -> (AdasSettings) -> AdasSettings) {
    // The Boolean from the switch becomes an updater, which updateAdas applies to the current
    // settings.
    SettingSwitch(title, on) { vm.updateAdas(upd(it)) }
}

/**
 * Same pattern for choices: the selected key becomes an updater for updateAdas.
 */
@Composable
private fun AdasChoice(vm: CameraViewModel, title: String, options: List<Pair<Int, String>>, value: Int, upd: (Int) -> (AdasSettings) -> AdasSettings) {
    SettingChoice(title, options, value) { vm.updateAdas(upd(it)) }
}

@Composable
private fun Section(title: String) {
    // Section headings are cyan with extra top padding to separate groups.
    Text(title, color = dvrCyan, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp))
}

@Composable
private fun Note(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 20.sp)
}

/** Карточка настройки: заголовок и её элемент; недоступная бледнеет. */
@Composable
private fun SettingCard(enabled: Boolean, onClick: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Alpha comes before clip and background, so a disabled card dims as a whole, background
    // included.
    var m = Modifier
        .fillMaxWidth()
        .heightIn(min = 72.dp)
        .alpha(if (enabled) 1f else 0.4f)
        .clip(RoundedCornerShape(18.dp))
        .background(Color(0xFF1E1E1E))
    // Only cards given a click action are clickable; choice cards pass null and react only through
    // their options.
    if (onClick != null) m = m.clickable(onClick = onClick)
    Column(m.padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** Переключатель: нажатие на всю строку меняет значение; недоступный ничего не делает. */
@Composable
private fun SettingSwitch(title: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // A disabled switch gets a no-op both for the row tap and for the Switch itself.
    val change = if (enabled) onChange else SettingsScreenBoolNoOp
    // A tap anywhere on the card sends the opposite of the current value, the same as toggling the
    // Switch.
    SettingCard(enabled, { change(!checked) }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Color.White, fontSize = 24.sp, modifier = Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = change, enabled = enabled)
        }
    }
}

@Composable
private fun SettingChoice(title: String, options: List<Pair<Int, String>>, selected: Int, enabled: Boolean = true, onSelect: (Int) -> Unit) {
    SettingCard(enabled, null) {
        Text(title, color = Color.White, fontSize = 24.sp)
        // A disabled choice passes an empty selection handler, so its options do nothing while
        // dimmed.
        BigChoiceRow(options, selected, if (enabled) onSelect else { _ -> })
    }
}
