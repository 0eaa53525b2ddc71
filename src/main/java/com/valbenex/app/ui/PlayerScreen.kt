/*
 * Plays the recording selected in the camera view model and draws its player controls. The
 * collected state flow supplies the play state, position and total. Playback starts whenever the
 * selected file changes. A preview, an H.264 playback surface and a full-screen tap layer are
 * stacked, and the tap layer shows or hides the controls. The bottom panel shows the elapsed and
 * total time, a seek slider or a plain progress bar, and step and pause/resume buttons. Leaving
 * the screen always stops playback before onBack is called.
 */
package com.valbenex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbenex.app.lorvivan.PlayState
import com.valbenex.app.viewmodel.CameraViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Backward seek icon
private val SeekBackIcon: @Composable () -> Unit = {
    SeekIcon(false)
}

// Forward seek icon
private val SeekForwardIcon: @Composable () -> Unit = {
    SeekIcon(true)
}

@Composable
fun PlayerScreen(
    cameraViewModel: CameraViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen on every emission, so the position, total and play
    // state read below always come from the latest value.
    val lorvivanState by cameraViewModel.lorvivanState.collectAsState()
    val selectedFile = cameraViewModel.selectedFile
    var controlsVisible by remember { mutableStateOf(true) }
    // Null means no drag is in progress. During a drag it holds the slider value in seconds. That
    // value overrides the reported position in both the slider and the elapsed label, so incoming
    // state updates cannot pull the thumb back.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Умеет ли камера перематывать; без этого вместо слайдера
    // показывается только индикатор прогресса.
    val supportsSeek = remember { cameraViewModel.supportsSeek() }

    // Назад: останавливаем воспроизведение и уходим с экрана.
    fun close() {
        // Playback is stopped first, while the view model is still reachable, and only then is the
        // caller told to navigate away.
        cameraViewModel.stopPlay()
        onBack()
    }

    // System back and the on-screen back button both go through close, so either way playback is
    // stopped.
    BackHandler { close() }

    // При смене выбранного файла запускаем его воспроизведение.
    LaunchedEffect(selectedFile) {
        // The effect runs on first composition and again for each new selectedFile key, cancelling
        // the previous run. A null selection starts nothing.
        selectedFile?.let { cameraViewModel.play(it) }
    }

    // Box children are drawn in order with later ones on top. The tap layer therefore covers the
    // video, and the controls sit above the tap layer so their clicks reach them first.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Слои видео: превью и поверх него поверхность воспроизведения H.264.
        LorvivanPreview(modifier = Modifier.fillMaxSize())
        H264PlaybackSurface(
            cameraViewModel = cameraViewModel,
            modifier = Modifier.fillMaxSize(),
        )

        // Тап по экрану — скрыть/показать интерфейс.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                ) { controlsVisible = !controlsVisible },
        )

        if (controlsVisible) {
            // Кнопка назад + дата или имя файла.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = NavLayout.start, top = NavLayout.top)
                    .height(navButtonSize()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BigBackButton(onClick = ::close)
                Spacer(Modifier.width(20.dp))
                Text(
                    text = selectedFile?.let {
                        // A positive timeMs is treated as a real timestamp and formatted in the
                        // device locale and time zone. Zero or a negative value falls back to the
                        // file name.
                        if (it.timeMs > 0) SimpleDateFormat("dd.MM.yyyy  HH:mm:ss", Locale.getDefault()).format(Date(it.timeMs)) else it.name
                    } ?: "Файл не выбран",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(PanelBg)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Нижняя панель: скраббер и крупные кнопки управления
            // ◀ (шаг назад) / ▶ пауза·продолжить / ▶ (шаг вперёд).
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 32.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A negative total is clamped to 0, and 0 means the length is unknown. In that
                // case the end label shows "--:--" and the progress bar replaces the slider.
                val total = lorvivanState.playTotalSec.coerceAtLeast(0)
                // With total 90 a reported 95 becomes 90. With total 0 the upper bound is
                // Int.MAX_VALUE, so only negatives are clamped: 12 stays 12 and -3 becomes 0.
                val position = lorvivanState.playPositionSec.coerceIn(0, if (total > 0) total else Int.MAX_VALUE)

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A drag value is truncated, so 37.8 becomes 37 and is shown as "00:37".
                    Text(
                        text = formatSec(dragging?.toInt() ?: position),
                        color = Color.White,
                        fontSize = 22.sp,
                    )
                    Spacer(Modifier.width(16.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        // Seeking requires both camera support and a known length. A range of
                        // 0f..0f would leave the slider nothing to move through.
                        if (supportsSeek && total > 0) {
                            // Seek is sent once, when the drag finishes, as truncated whole
                            // seconds. Clearing dragging afterwards lets the thumb follow the
                            // reported position again.
                            Slider(
                                value = dragging ?: position.toFloat(),
                                onValueChange = { dragging = it },
                                valueRange = 0f..total.toFloat(),
                                onValueChangeFinished = {
                                    dragging?.let { cameraViewModel.seek(it.toInt()) }
                                    dragging = null
                                },
                                colors = SliderDefaults.colors(
                                    thumbColor = DvrCyan,
                                    activeTrackColor = DvrCyan,
                                ),
                            )
                        } else {
                            // With position 30 and total 120 the bar shows 0.25. The total > 0
                            // check avoids dividing by zero.
                            LinearProgressIndicator(
                                progress = if (total > 0) position.toFloat() / total else 0f,
                                modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)),
                                color = DvrCyan,
                            )
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Text(
                        text = if (total > 0) formatSec(total) else "--:--",
                        color = Color.White,
                        fontSize = 22.sp,
                    )
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(36.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // ◀ — шаг назад
                    BigActionButton(onClick = { cameraViewModel.step(false) }, Modifier.semantics { contentDescription = "Шаг назад" }, size = navButtonSize(), content = SeekBackIcon)
                    // ▶ пауза / продолжить — крупная центральная
                    val playing = lorvivanState.playState == PlayState.PLAYING
                    // The play state is read at click time. PLAYING pauses, PAUSED resumes, and
                    // STOPPED replays the same file if one is selected. Any other state is
                    // ignored.
                    BigActionButton(onClick = {
                        when (lorvivanState.playState) {
                            PlayState.PLAYING -> cameraViewModel.pause()
                            PlayState.PAUSED -> cameraViewModel.resume()
                            // После остановки — запускаем этот же файл заново.
                            PlayState.STOPPED -> selectedFile?.let {
                                cameraViewModel.selectedFile = it
                                cameraViewModel.replay(it)
                            }
                            else -> Unit
                        }
                    }, Modifier.semantics { contentDescription = "Пауза или продолжить" }, size = navButtonSize() + 20.dp) {
                        // The icon follows the play state captured at this composition and changes
                        // once the flow reports a new state.
                        PlayPauseIcon(playing = playing)
                    }
                    // ▶ — шаг вперёд
                    BigActionButton(onClick = { cameraViewModel.step(true) }, Modifier.semantics { contentDescription = "Шаг вперёд" }, size = navButtonSize(), content = SeekForwardIcon)
                }
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours, so 3725 seconds becomes "62:05". The inputs shown here are
 * never negative because position is clamped at 0 and the slider range starts at 0.
 */
private fun formatSec(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return "%02d:%02d".format(m, s)
}
