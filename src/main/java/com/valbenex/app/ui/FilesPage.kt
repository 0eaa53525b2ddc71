/*
 * Shows the DVR's recordings in tabs by type, lets the user copy them to a storage target, and
 * opens the player. Playback mode is entered once the DVR is connected, and the file list is
 * loaded only after that entry succeeds; a tab change or a new entry reloads it. The view model's
 * copyState drives the header button, the status line and each row's mark. A separate collector
 * refreshes the set of already copied names. A non-empty pending list opens a target picker;
 * picking a target hands the list to copyFiles and clears it.
 */
package com.valbenex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.lorvivan.DvrFileType
import com.valbenex.app.storage.StorageTarget
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.CopyState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tabs in display order, each pairing a DvrFileType with its title; the first entry matches the
 * VIDEO tab that FilesScreen selects at start.
 */
private val FILE_TABS = listOf(
    DvrFileType.VIDEO to "Видео",
    DvrFileType.VIDEO_REAR to "Задняя камера",
    DvrFileType.LOCKED to "Защищённые",
    DvrFileType.PHOTO to "Фото",
)

/**
 * Запросить копирование: во время идущего копирования файлы дописываются в очередь
 * (в ту же папку), иначе сначала открывается выбор накопителя.
 */
internal fun askCopy(vm: CameraViewModel, copyState: State<CopyState>, pending: MutableState<List<DvrFile>>, files: List<DvrFile>) {
    // An empty selection neither copies nor sets pending, so no empty target dialog can open.
    if (files.isEmpty()) return
    // The null target is passed only while a copy is active; otherwise the files become the
    // pending list, and its being non-empty is what makes FilesScreen show the target dialog.
    if (copyState.value.active) vm.copyFiles(files, null) else pending.value = files
}

/** Файлы регистратора: вкладки по типу, копирование на накопитель, переход к плееру. */
@Composable
fun FilesScreen(
    viewModel: CameraViewModel,
    onBack: () -> Unit,
    onPlayer: () -> Unit,
) {
    // dvr is read through a delegate, while copyState stays a State object so that askCopy and the
    // click actions read its value when they run rather than at composition.
    val dvr by viewModel.lorvivanState.collectAsState()
    val copyState = viewModel.copyState.collectAsState()
    // These holders are kept as MutableState objects, not delegates, because CopyPendingAction,
    // SetTabAction, FileRowContent and askCopy receive them and read or write them later.
    val tab = remember { mutableStateOf(DvrFileType.VIDEO) }
    val filesState = remember { mutableStateOf<List<DvrFile>>(emptyList()) }
    val copiedNamesState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pendingCopyState = remember { mutableStateOf<List<DvrFile>>(emptyList()) }
    // null until enterPlayback has answered, then its Boolean result; the list loads only on true,
    // and the screen shows a different text for each of the three values.
    var entered by remember { mutableStateOf<Boolean?>(null) }
    // Starts true so the loading text shows until the first list arrives.
    var loading by remember { mutableStateOf(true) }
    var banner by remember { mutableStateOf<String?>(null) }

    // The DVR enters playback once it is connected; a reconnect enters it again.
    LaunchedEffect(dvr.isConnected) {
        // Only the connected case writes entered; after a disconnect it keeps its old value, but
        // the not-connected text wins in the screen's when anyway.
        if (dvr.isConnected) entered = viewModel.enterPlayback()
    }
    // Keyed on the tab and on entered, so switching tabs or a new successful entry restarts the
    // load, and the restart cancels a listFiles still running for the old key.
    LaunchedEffect(tab.value, entered) {
        // Without a successful entry the list and the loading flag are left untouched.
        if (entered != true) return@LaunchedEffect
        loading = true
        filesState.value = viewModel.listFiles(tab.value)
        loading = false
    }
    // Copied names are read again whenever a copy starts or a file is finished.
    LaunchedEffect(Unit) {
        // The loader is built once per screen and then called on the IO dispatcher for each
        // change.
        val loader = CopiedNamesLoader(viewModel)
        // Only the pair (active, finished) is compared, so speed and byte updates do not reload
        // names: (true, 0) to (true, 1) reloads, another (true, 1) does not; the current value
        // also loads them once on entry.
        viewModel.copyState.map { it.active to it.finished }.distinctUntilChanged().collect {
            copiedNamesState.value = withContext(Dispatchers.IO) { loader() }
        }
    }
    // Each event text replaces the banner; it is shown only while no copy is active.
    LaunchedEffect(Unit) { viewModel.lorvivanEvents.collect { banner = it } }

    // Copy buttons appear only after playback was entered and the view model reports copy support.
    val canCopy = entered == true && viewModel.supportsCopy()
    // Shared by the header's back action and the system back key.
    val leave = {
        // Playback is left on the way out, but not under a running copy, which reads in playback.
        if (!copyState.value.active) viewModel.viewModelScope.launch { viewModel.exitPlayback() }
        onBack()
    }
    BackHandler { leave() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF101010)),
    ) {
        // While a copy runs, the cancel button replaces copy-all, so a second copy-all cannot be
        // started from the header.
        NavHeader(leave) {
            Text("Файлы", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            if (copyState.value.active) {
                DialogButton("Отмена", dvrRed) { viewModel.cancelCopy() }
            } else if (canCopy) {
                DialogButton(
                    "Копировать все",
                    buttonBg,
                    CopyPendingAction(filesState, copiedNamesState, viewModel, copyState, pendingCopyState),
                )
            }
        }
        Row(Modifier.padding(horizontal = 32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for ((type, title) in FILE_TABS) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (tab.value == type) dvrBlue else buttonBg)
                        .clickable(onClick = SetTabAction(tab, type))
                        .padding(horizontal = 24.dp, vertical = 14.dp),
                )
            }
        }
        // Example: finished = 2, totalFiles = 5, bytesPerSec = 204800 gives "Копирование 3 из 5",
        // then the target title (empty when target is null), then "200 КБ/с"; finished + 1 counts
        // the file now being copied.
        val copy = copyState.value
        val line = if (copy.active) {
            "Копирование ${copy.finished + 1} из ${copy.totalFiles} → ${copy.target?.title ?: ""}, ${copy.bytesPerSec / 1024} КБ/с"
        } else banner
        // With no copy running and no banner, the line is left out.
        line?.let { Text(it, color = dvrGreen, fontSize = 20.sp, modifier = Modifier.padding(start = 32.dp, top = 8.dp)) }

        val files = filesState.value
        // The order matters: connection first, then a failed entry, then waiting or reloading, so
        // an old list is never shown while a new one loads.
        when {
            !dvr.isConnected -> FilesCenterText("Регистратор не подключён")
            entered == false -> FilesCenterText("Регистратор не открыл список записей")
            entered == null || loading -> FilesCenterText("Загрузка…")
            files.isEmpty() -> FilesCenterText("Файлов нет")
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One item per file; FileItemKey and FileItemContentType get the current list, and
                // each row is built from it by index together with the shared copy and copied-name
                // state.
                items(files.size, FileItemKey(FileKey, files), FileItemContentType(NullContentType, files)) { index ->
                    FileRowContent(files, canCopy, copyState, copiedNamesState, viewModel, pendingCopyState, onPlayer)(this, index)
                }
                // A trailing spacer item follows the last row.
                item { FilesScreenParts.endSpacer(this, currentComposer, 0) }
            }
        }
    }

    // The dialog exists only while pending is non-empty; picking, dismissing or cancelling clears
    // it, which also drops the remembered targets, so the next dialog loads them again.
    if (pendingCopyState.value.isNotEmpty()) {
        var targets by remember { mutableStateOf<List<StorageTarget>>(emptyList()) }
        LaunchedEffect(Unit) {
            val loader = CopyTargetsLoader(viewModel)
            // Targets are read on the IO dispatcher; until they arrive, the dialog shows only the
            // title, count and cancel.
            targets = withContext(Dispatchers.IO) { loader() }
        }
        // Copying starts with the pending list before it is cleared, since clearing first would
        // pass an empty list.
        val onPick: (StorageTarget) -> Unit = { target ->
            viewModel.copyFiles(pendingCopyState.value, target)
            pendingCopyState.value = emptyList()
        }
        // Dismissing by tapping outside clears pending without copying.
        Dialog(onDismissRequest = { pendingCopyState.value = emptyList() }) {
            Column(
                Modifier
                    .widthIn(max = 640.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF1E1E1E))
                    .padding(36.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Куда копировать?", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text("Файлов: ${pendingCopyState.value.size}", color = Color.White.copy(alpha = 0.8f), fontSize = 22.sp)
                for (t in targets) {
                    // Free space in GiB with one decimal in Russian format: 5_368_709_120 bytes
                    // gives "5,0".
                    DialogButton("${t.title} · свободно ${"%.1f".format(Locale("ru"), t.freeBytes / 1_073_741_824.0)} ГБ", buttonBg, CopyTargetPick(onPick, t))
                }
                DialogButton("Отмена", Color.White.copy(alpha = 0.15f)) { pendingCopyState.value = emptyList() }
            }
        }
    }
}

/** Строка файла: время и имя, отметка копирования (кнопка, очередь, прогресс, готово). */
@Composable
fun FileRow(file: DvrFile, mark: CopyMark, progress: Float, onCopy: () -> Unit, onOpen: () -> Unit) {
    // The whole row opens the file; the copy mark sits at its right end.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF1E1E1E))
            .clickable(onClick = onOpen)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // timeMs is taken as epoch milliseconds and shown in the device's default time zone
            // with Russian month names, e.g. "3 марта 2024, 14:05:09".
            Text(
                SimpleDateFormat("d MMMM yyyy, HH:mm:ss", Locale("ru")).format(Date(file.timeMs)),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Duration as minutes and two-digit seconds: 125 s gives "name · 2:05"; zero or
            // negative shows the name alone.
            Text(
                if (file.durationSec > 0) "${file.name} · ${file.durationSec / 60}:%02d".format(file.durationSec % 60) else file.name,
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 20.sp,
            )
        }
        // Exactly one copy mark is shown; NONE leaves the right side empty.
        when (mark) {
            CopyMark.NONE -> Unit
            CopyMark.CAN_COPY -> DialogButton("Копировать", buttonBg, onCopy)
            CopyMark.QUEUED -> Text("В очереди", color = dvrYellow, fontSize = 22.sp)
            CopyMark.COPYING -> Column(horizontalAlignment = Alignment.End) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(180.dp).height(10.dp), color = dvrBlue)
                // progress is a fraction of one, so 0.427 shows "42 %", the fraction truncated,
                // not rounded.
                Text("${(progress * 100).toInt()} %", color = Color.White, fontSize = 20.sp)
            }
            CopyMark.DONE -> Text("✓ Скопирован", color = dvrGreen, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun FilesCenterText(text: String) {
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 24.sp)
    }
}
