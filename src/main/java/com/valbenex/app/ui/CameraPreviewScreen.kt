/*
 * Draws the main driving screen: a full-screen live picture from the Lorvivan device, one or two
 * UVC cameras, or a disconnected panel, with overlays and auto-hiding controls on top.
 * CameraPreviewScreen collects the view model's state flows, passes plain values down to the
 * private helpers, and takes user actions back to CameraViewModel through callbacks. Two pieces of
 * local state drive the screen chrome. One is a short-lived banner text, fed by device events and
 * by child controls. The other is a controls-visible flag that any touch sets and a timer clears.
 * Until every runtime permission is granted, only the rationale prompt is drawn.
 */
package com.valbenex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbenex.app.data.CameraFlip
import com.valbenex.app.lorvivan.DvrFamily
import com.valbenex.app.lorvivan.LorvivanConnection
import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.service.DvrUiState
import com.valbenex.app.storage.StorageState
import com.valbenex.app.util.PermissionUtils
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.PreviewMode
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import kotlinx.coroutines.delay

/**
 * Delay after the last touch before the panels hide. With 4_000L, a tap at t=0 hides them at t=4 s
 * unless another touch restarts the countdown.
 */
private const val CONTROLS_HIDE_MS = 4_000L

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CameraPreviewScreen(
    cameraViewModel: CameraViewModel,
    onOpenSettings: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenCalibration: () -> Unit = {}
) {
    // The result of allPermissionsGranted gates both the location start below and all of the box
    // content.
    val permissionsState = rememberMultiplePermissionsState(
        permissions = PermissionUtils.requiredRuntimePermissions().toList()
    )

    UpdateDialog(cameraViewModel)

    // Each of the nine collectAsState reads subscribes to a view model flow, so the whole screen
    // recomposes whenever any of them emits.
    val dvrUi = cameraViewModel.uiState.collectAsState().value
    val dvr = cameraViewModel.lorvivanState.collectAsState().value
    val adas = cameraViewModel.adasState.collectAsState().value
    val adasSettings = cameraViewModel.adasSettings.collectAsState().value
    val previewMode = cameraViewModel.previewMode.collectAsState().value
    val visualAlert = cameraViewModel.visualAlert.collectAsState().value
    val signs = cameraViewModel.signState.collectAsState().value
    val cams = cameraViewModel.speedCamState.collectAsState().value
    val profile = cameraViewModel.dvrProfile.collectAsState().value

    // Keyed on the granted flag, so the effect reruns whenever that flag changes. Location is only
    // requested on the runs where every permission is in.
    LaunchedEffect(permissionsState.allPermissionsGranted) {
        if (permissionsState.allPermissionsGranted) cameraViewModel.ensureLocation()
    }

    // Single slot for transient messages. A new text replaces the one on screen, and null means
    // nothing is shown.
    var banner by remember { mutableStateOf<String?>(null) }
    // Collects for as long as the screen is composed, and every emitted event string becomes the
    // banner.
    LaunchedEffect(Unit) { cameraViewModel.lorvivanEvents.collect { banner = it } }
    // Keyed on the text, so new text cancels the pending clear and restarts the 2.5 s countdown.
    // For example, messages at t=0 and t=2 s keep the second one up until t=4.5 s. An identical
    // string does not change the key, so it keeps the original countdown.
    LaunchedEffect(banner) { if (banner != null) { delay(2500); banner = null } }

    var controlsVisible by remember { mutableStateOf(true) }
    // Bumped on every pointer event. Changing this key makes the hide timer restart even while the
    // controls are already visible.
    var touchSeq by remember { mutableStateOf(0) }
    // Reruns when either key changes. While the controls are hidden it does nothing, and the next
    // touch both shows them and starts a fresh delay.
    LaunchedEffect(touchSeq, controlsVisible) {
        if (controlsVisible) { delay(CONTROLS_HIDE_MS); controlsVisible = false }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Events are only awaited, never consumed, so the buttons underneath still receive
                // their taps. A press and its release each count as a separate event.
                awaitPointerEventScope {
                    // Любое касание показывает панели и перезапускает таймер скрытия.
                    while (true) {
                        awaitPointerEvent()
                        controlsVisible = true
                        touchSeq++
                    }
                }
            },
    ) {
        // Returning here skips everything below, including the preview, overlays and navigation,
        // until all permissions are granted.
        if (!permissionsState.allPermissionsGranted) {
            PermissionRationale { permissionsState.launchMultiplePermissionRequest() }
            return@BoxWithConstraints
        }

        // CONNECTING counts as live, so the Lorvivan preview takes over the screen as soon as a
        // connection attempt starts, ahead of any UVC cameras.
        val lorvivanLive = dvr.connection == LorvivanConnection.CONNECTED ||
            dvr.connection == LorvivanConnection.CONNECTING
        val uvcCount = dvrUi.cameras.size

        // Branches are tested in order, so a live Lorvivan connection wins over any UVC cameras.
        // For example, two cameras in CAM2 mode skip the split view and show camera index 1 alone.
        when {
            lorvivanLive -> {
                // In dual view a freshly constructed CameraFlip is used. Otherwise the profile
                // supplies the transform for the channel being previewed.
                val flip = if (dvr.dualView) CameraFlip() else profile.displayFor(dvr.previewChannel)
                LorvivanPreview(
                    Modifier.fillMaxSize(),
                    flip.mirror,
                    flip.flip,
                )
                // For this family a decoded H.264 surface is layered over the Lorvivan preview with
                // the same transform, so both surfaces stay oriented the same way.
                if (dvr.family == DvrFamily.FVSM_FILE) {
                    H264PlaybackSurface(
                        cameraViewModel,
                        Modifier.fillMaxSize(),
                        false,
                        flip.mirror,
                        flip.flip,
                    )
                }
            }
            uvcCount >= 2 && previewMode == PreviewMode.BOTH -> {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the width in half, with a 2 dp black divider between the
                    // two cameras.
                    CameraLivePreview(
                        cameraViewModel.getCamera(0),
                        Modifier.weight(1f).fillMaxHeight(),
                    )
                    Spacer(
                        Modifier
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(Color.Black)
                    )
                    CameraLivePreview(
                        cameraViewModel.getCamera(1),
                        Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
            uvcCount > 0 -> {
                // Any mode other than CAM2 shows camera 0. That includes BOTH when only one camera
                // is attached.
                val index = if (previewMode == PreviewMode.CAM2) 1 else 0
                CameraLivePreview(
                    cameraViewModel.getCamera(index),
                    Modifier.fillMaxSize(),
                )
            }
            else -> {
                // Reached only when no Lorvivan connection is live and no UVC camera is attached.
                NotConnectedPanel(
                    state = dvr,
                    onReconnect = { cameraViewModel.reconnect() },
                    onRestart = { cameraViewModel.restartApp() },
                )
            }
        }

        // Drawn only in single-channel view. The overlay takes the same mirror and flip as the
        // preview through negative scales, so lanes and boxes stay aligned with the image. Lanes
        // need both showOverlay and needsLanes. Boxes need showBoxes, master, and at least one of
        // objects or fcw.
        if (dvr.isConnected && !dvr.dualView) {
            val flip = profile.displayFor(dvr.previewChannel)
            AdasOverlay(
                adas,
                adasSettings.showOverlay && adasSettings.needsLanes,
                adasSettings.showBoxes && adasSettings.master &&
                    (adasSettings.objects || adasSettings.fcw),
                Modifier.graphicsLayer {
                    scaleX = if (flip.mirror) -1f else 1f
                    scaleY = if (flip.flip) -1f else 1f
                },
            )
        }

        // Shared layout metrics used to position every panel below.
        val top = NavLayout.top
        val (gap, bottomInset) = navColumnLayout()
        val btn = navButtonSize()

        // Controls only auto-hide while some preview is on screen. With no live stream and no
        // camera they stay visible over the disconnected panel.
        val showNav = controlsVisible || !(lorvivanLive || uvcCount > 0)

        // Tied to showNav, so the mini window fades out together with the other controls.
        val miniOpen = showNav && dvr.isConnected && adasSettings.miniWindow
        // Отступ от верхнего края для плашки знаков и баннера: при открытой
        // миниатюре они опускаются ниже неё.
        val topOffset = if (miniOpen) top + btn + 12.dp else 16.dp

        SignsPanel(
            signs,
            cams,
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = topOffset),
        )

        // Read here in composable scope and handed to the mini window controls.
        val context = LocalContext.current
        AnimatedVisibility(
            visible = miniOpen,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = top),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            MiniWindowControls(
                btn = btn,
                context = context,
                onBanner = { banner = it },
            )
        }

        // Box draws later children on top, so the alert sits above the preview and the signs
        // panel.
        CenterAlert(visualAlert)

        // CONNECTING already counts as live above, so this label is laid over the Lorvivan preview
        // while the connection is being made.
        if (dvr.connection == LorvivanConnection.CONNECTING) {
            Text(
                text = "Подключаемся к регистратору…",
                color = Color.White,
                fontSize = 28.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(16.dp))
                    .background(panelBg)
                    .padding(horizontal = 28.dp, vertical = 18.dp),
            )
        }

        // Starts to the right of the nav column: the start inset, plus one button width, plus 14
        // dp. It uses the button height so the chips line up with the first button. This row has
        // no visibility animation, so the status stays on screen when the controls hide.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = NavLayout.start + btn + 14.dp, top = top)
                .height(btn),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Device status takes priority. UVC chips appear only when the device is not connected
            // and at least one camera exists.
            if (dvr.isConnected) {
                RecordingDot(dvr.recording)
                // Чип «Нет карты» только когда состояние регистратора уже получено.
                val sdMissing = dvr.hasState && !dvr.sdCard
                if (sdMissing) {
                    StatusChip("Нет карты", dvrRed)
                }
            } else if (uvcCount > 0) {
                UvcStatus(state = dvrUi)
            }
        }

        AnimatedVisibility(
            visible = showNav,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = NavLayout.start, top = top, bottom = bottomInset),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The card counts as present until device state has arrived, the same rule the no-card
            // chip uses above.
            NavButtons(
                gap = gap,
                btn = btn,
                commandsReady = dvr.commandsReady,
                sdPresent = !dvr.hasState || dvr.sdCard,
                onOpenSettings = onOpenSettings,
                onOpenFiles = onOpenFiles,
                lorvivanState = dvr,
                cameraViewModel = cameraViewModel,
            )
        }

        // The bottom padding leaves one button height plus a gap free at the bottom-end corner,
        // where the preview-mode controls are placed.
        AnimatedVisibility(
            visible = showNav && dvr.isConnected,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = top, end = 16.dp, bottom = bottomInset + btn + gap)
                .fillMaxHeight(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            AdasControls(
                gap = gap,
                btn = btn,
                cameraViewModel = cameraViewModel,
                onOpenCalibration = onOpenCalibration,
                adasSettings = adasSettings,
                onBanner = { banner = it },
            )
        }

        // Modes apply to a dual-camera Lorvivan device when connected, or to two or more UVC
        // cameras when it is not.
        val showPreviewModes = (dvr.isConnected && dvr.dualCamera) ||
            (!dvr.isConnected && uvcCount >= 2)
        AnimatedVisibility(
            visible = showNav && showPreviewModes,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = bottomInset),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // lorvivanDual repeats the device half of showPreviewModes, so the controls know which
            // kind of source they switch.
            PreviewModeControls(
                gap = gap,
                lorvivanDual = dvr.isConnected && dvr.dualCamera,
                commandsReady = dvr.commandsReady,
                btn = btn,
                cameraViewModel = cameraViewModel,
                lorvivanState = dvr,
                previewMode = previewMode,
            )
        }

        // The banner is pushed below everything already stacked at the top centre.
        banner?.let { text ->
            val tileShown = signs.speedLimit != null || signs.noOvertaking
            // Offset is topOffset + 8 dp, plus 104 dp for a sign tile and 72 dp for a camera
            // ahead. For example, with the mini window closed and both shown: 16 + 8 + 104 + 72 =
            // 200 dp.
            val extra = topOffset + 8.dp +
                (if (tileShown) 104.dp else 0.dp) +
                (if (cams.ahead != null) 72.dp else 0.dp)
            Text(
                text = text,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = extra)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        Color.Black
                            .copy(alpha = 0.75f)
                    )
                    .padding(horizontal = 32.dp, vertical = 18.dp),
            )
        }
    }
}

/**
 * Shows a recording chip if any camera is recording, followed by one storage chip chosen by the
 * storage state.
 */
@Composable
private fun UvcStatus(state: DvrUiState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (state.cameras.any { it.isRecording }) StatusChip("ЗАПИСЬ", dvrRed, dot = true)
        when (state.storageState) {
            StorageState.AVAILABLE -> StatusChip("Память OK", dvrGreen)
            StorageState.LOW -> StatusChip("Мало места", dvrYellow)
            StorageState.FULL -> StatusChip("Память заполнена", dvrRed)
            StorageState.MISSING -> StatusChip("Нет памяти", dvrRed)
        }
    }
}

/**
 * Shown when nothing can be previewed. The title comes from the connection state, and a single
 * button either restarts the app or retries the connection. The start padding is wider than the
 * others, leaving room for the nav column that is drawn over this panel.
 */
@Composable
private fun NotConnectedPanel(
    state: LorvivanState,
    onReconnect: () -> Unit,
    onRestart: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 130.dp, top = 40.dp, end = 40.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val title = when (state.connection) {
            LorvivanConnection.NO_PERMISSION -> "Нет доступа к регистратору"
            LorvivanConnection.RESTART_REQUIRED -> "Нужен перезапуск приложения"
            LorvivanConnection.ERROR -> "Ошибка подключения"
            else -> "Регистратор не подключен"
        }
        Text(
            text = title,
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The detail message is hidden when the connection is NOT_FOUND or the message is empty.
        if (state.message.isNotEmpty() && state.connection != LorvivanConnection.NOT_FOUND) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = state.message,
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = "Проверьте кабель регистратора. Закройте родное приложение регистратора — " +
                "два приложения не могут работать с ним одновременно.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 720.dp),
        )
        Spacer(Modifier.height(28.dp))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(dvrBlue)
                .border(2.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                .clickable {
                    // The same RESTART_REQUIRED test picks the label below, so the button text
                    // always matches the action.
                    if (state.connection == LorvivanConnection.RESTART_REQUIRED) {
                        onRestart()
                    } else {
                        onReconnect()
                    }
                }
                .padding(horizontal = 36.dp, vertical = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Refresh, null,
                modifier = Modifier.size(40.dp),
                tint = Color.White,
            )
            Text(
                text = if (state.connection == LorvivanConnection.RESTART_REQUIRED) {
                    "Перезапустить"
                } else {
                    "Подключить"
                },
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Full-screen prompt. Its button calls onGrantClick, which the screen wires to launching the
 * permission request.
 */
@Composable
private fun PermissionRationale(onGrantClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Приложению нужны разрешения: камера, микрофон и геолокация (для даты, звука и GPS на видео).",
            color = Color.White,
            fontSize = 26.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        Text(
            text = "Выдать разрешения",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(dvrBlue)
                .clickable(onClick = onGrantClick)
                .padding(horizontal = 36.dp, vertical = 22.dp)
        )
    }
}
