/*
 * Renders a modal update prompt driven by the view model's update state. The dialog exists only
 * while the state's prompt flag is set, and the downloading flag switches it between an offer
 * screen with buttons and a download screen with a progress bar. The buttons only call view model
 * methods, so what the dialog shows next depends on the state the view model then publishes. A
 * scrollable changelog lists notes by version and section, and a helper reads the installed
 * version name, falling back to "?".
 */
package com.valbenex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valbenex.app.update.VersionNotes
import com.valbenex.app.viewmodel.CameraViewModel

/**
 * Диалог обновления. Показывает текущую установленную версию и новую.
 * Кнопки «Позже» | «Загрузить» (или «Удалить старую» при несовпадении подписи).
 */
@Composable
fun UpdateDialog(cameraViewModel: CameraViewModel) {
    // collectAsState subscribes to the flow, so each new state value recomposes the dialog,
    // including bringing it back when prompt turns true again.
    val upd by cameraViewModel.updateState.collectAsState()
    // Returning early emits no Dialog at all, so no window is shown while prompt is false.
    if (!upd.prompt) return
    val currentName = currentVersionName()

    // While downloading, both back press and the dismiss request are ignored, so the dialog cannot
    // be closed mid-download. Outside clicks never dismiss it. Turning off the platform default
    // width lets the Column's own 760 dp cap apply.
    Dialog(
        onDismissRequest = { if (!upd.downloading) cameraViewModel.updateLater() },
        properties = DialogProperties(
            dismissOnBackPress = !upd.downloading,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Height is capped at 90% of the screen, e.g. 800 dp screen gives 720 dp, so the weighted
        // changelog below only gets the space left over.
        Column(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.9f).dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF1E1E1E))
                .padding(36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The version suffix is added only when versionName is non-empty, e.g. "1.4" gives
            // "Доступна новая версия 1.4".
            Text(
                text = "Доступна новая версия" +
                    if (upd.versionName.isNotEmpty()) " ${upd.versionName}" else "",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(16.dp))

            // Download progress takes priority over an error, and an error over the default
            // install note, so an error text stays hidden while downloading is true.
            Text(
                text = when {
                    upd.downloading ->
                        "Загрузка… ${upd.progress}%"
                    upd.error.isNotEmpty() ->
                        upd.error
                    else ->
                        "Установлена версия $currentName. Новая версия установится поверх, " +
                        "настройки сохранятся."
                },
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )

            // Список изменений — с прокруткой, чтобы длинный список не выходил за пределы диалога.
            if (upd.notes.isNotEmpty() && !upd.downloading) {
                Spacer(Modifier.height(20.dp))
                // weight with fill=false lets the changelog shrink into the space left under the
                // height cap without stretching when it is short; with its inner scroll, long
                // notes scroll instead of pushing the buttons out of the dialog.
                WhatsNew(upd.notes, Modifier.weight(1f, fill = false))
            }

            if (upd.downloading) {
                Spacer(Modifier.height(20.dp))
                // The percent value is divided by 100 for the indicator's 0 to 1 range, e.g. 45
                // becomes 0.45.
                LinearProgressIndicator(
                    progress = upd.progress / 100f,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    color = dvrCyan,
                )
            } else {
                Spacer(Modifier.height(32.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DialogButton(
                        text = "Позже",
                        color = Color.White.copy(alpha = 0.15f),
                        onClick = { cameraViewModel.updateLater() },
                    )
                    // Only one action is offered beside «Позже»: uninstalling the old build on
                    // signature mismatch, otherwise downloading.
                    if (upd.signatureMismatch) {
                        // Установленная версия подписана другим ключом — предлагаем удалить старую.
                        DialogButton(
                            text = "Удалить старую",
                            color = dvrRed,
                            onClick = { cameraViewModel.updateUninstallOld() },
                        )
                    } else {
                        DialogButton(
                            text = "Загрузить",
                            color = dvrGreen,
                            onClick = { cameraViewModel.startUpdate() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Блок «Что нового» — список изменений, разбитый по версиям, со скроллом.
 * Заголовки групп — цветом dvrCyan, пункты — текстом с маркером.
 */
@Composable
private fun WhatsNew(notes: List<VersionNotes>, modifier: Modifier = Modifier) {
    // The caller's modifier comes first so its weight applies. Clip and background sit before
    // verticalScroll so the rounded panel stays fixed while content scrolls, and padding after it
    // is applied inside the scrolled content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Что нового",
            color = dvrCyan,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        for ((i, vn) in notes.withIndex()) {
            // The first version block gets a smaller gap under the heading (10 dp) than later
            // blocks (18 dp), which separates versions.
            Spacer(Modifier.height(if (i == 0) 10.dp else 18.dp))
            // The date is joined with a middle dot only when non-empty; with an empty date the
            // header is just the title.
            val header = vn.title + (if (vn.date.isNotEmpty()) " · ${vn.date}" else "")
            Text(
                text = header,
                color = Color.White,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty group name shows its items without a subheading.
            for ((group, items) in vn.groups) {
                if (group.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(text = group, color = dvrCyan.copy(alpha = 0.85f), fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold)
                }
                for (item in items) {
                    Spacer(Modifier.height(4.dp))
                    Text(text = "•  $item", color = Color.White.copy(alpha = 0.85f), fontSize = 19.sp)
                }
            }
        }
    }
}

/** Текущая версия приложения (versionName) или "?", если её не удалось получить. */
@Composable
internal fun currentVersionName(): String {
    val ctx = LocalContext.current
    // Any Throwable yields null, and the elvis covers the whole try expression, so a null
    // versionName also ends up as "?".
    return try {
        // The suppression is for the deprecated int-flags overload of getPackageInfo.
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    } catch (e: Throwable) { null } ?: "?"
}
