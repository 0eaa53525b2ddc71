/*
 * Builds the driver-assist column as four toggle buttons for lane control, object recognition,
 * speed cameras and voice prompts. AdasControls wraps the incoming settings in an updated State
 * and the banner callback in a BannerSink, then passes both to AdasButtonsContent and invokes it.
 * Each button reads that shared settings State for its active look and its icon. Clicks go through
 * the action helpers or the inline voice lambda, which update settings via the view model and
 * write a message into the shared banner state.
 */
package com.valbenex.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.valbenex.app.data.AdasSettings
import com.valbenex.app.viewmodel.CameraViewModel

/**
 * Holds the sizes, view model, settings State and banner state that all four buttons share, so
 * every button sees the same current values.
 */
private class AdasButtonsContent(
    private val spacing: Dp,
    private val btn: Dp,
    private val cameraViewModel: CameraViewModel,
    private val onOpenCalibration: () -> Unit,
    private val adasSettings: State<AdasSettings>,
    private val banner: MutableState<String>,
) {
    @Composable operator fun invoke(scope: AnimatedVisibilityScope) {
            // Arrangement.spacedBy with Alignment.Bottom packs the buttons at the bottom, spacing
            // apart. Lane control and objects show active only when master is also set, while
            // speed cams and voice use their own flag alone.
            Column(
                Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(spacing, Alignment.Bottom),
                horizontalAlignment = Alignment.Start,
            ) {
                // 1) Контроль полосы
                BigActionButton(
                    laneControlAction(cameraViewModel, onOpenCalibration, adasSettings, banner),
                    Modifier.semantics { contentDescription = "Контроль полосы" },
                    active = adasSettings.value.enabled && adasSettings.value.master,
                    color = dvrGreen,
                    size = btn,
                    content = { laneControlIcon(adasSettings) },
                )

                // 2) Определение объектов
                BigActionButton(
                    objectsAction(cameraViewModel, adasSettings, banner),
                    Modifier.semantics { contentDescription = "Распознавание объектов" },
                    active = adasSettings.value.objects && adasSettings.value.master,
                    color = dvrGreen,
                    size = btn,
                    content = { objectsIcon(adasSettings) },
                )

                // 3) Камеры контроля
                BigActionButton(
                    speedCamsAction(cameraViewModel, adasSettings, banner),
                    active = adasSettings.value.speedCams,
                    color = dvrGreen,
                    size = btn,
                    content = { speedCamsIcon(adasSettings) },
                )

                // 4) Голосовые подсказки
                BigActionButton(
                    {
                        // Reads the flag through the State at click time, so it flips the latest
                        // value: voice true gives now false and the "off" message.
                        val now = !adasSettings.value.voice
                        // Copies the settings and changes only the voice field, leaving every
                        // other flag as it was.
                        cameraViewModel.updateAdas { it.copy(voice = now) }
                        // The message follows the new value, not the old one.
                        banner.value = if (now) "Голосовые подсказки включены"
                                       else "Голосовые подсказки выключены"
                    },
                    active = adasSettings.value.voice,
                    color = dvrGreen,
                    size = btn,
                ) {
                    // Takes the current voice flag, so the icon changes when the settings State
                    // changes.
                    VoiceIcon(adasSettings.value.voice)
                }
            }
        }
}

/**
 * This is the only action that receives onOpenCalibration. It returns an AdasEnableClick as the
 * click lambda.
 */
internal fun laneControlAction(
    cameraViewModel: CameraViewModel,
    onOpenCalibration: () -> Unit,
    adasSettings: State<AdasSettings>,
    banner: MutableState<String>,
): () -> Unit = AdasEnableClick(cameraViewModel, onOpenCalibration, adasSettings, banner)

/**
 * Wraps ObjectsClick as a plain click lambda over the same settings and banner state.
 */
internal fun objectsAction(cameraViewModel: CameraViewModel, adasSettings: State<AdasSettings>, banner: MutableState<String>): () -> Unit =
    ObjectsClick(cameraViewModel, adasSettings, banner)

/**
 * Wraps SpeedCamsClick in the same way as the objects action.
 */
internal fun speedCamsAction(cameraViewModel: CameraViewModel, adasSettings: State<AdasSettings>, banner: MutableState<String>): () -> Unit =
    SpeedCamsClick(cameraViewModel, adasSettings, banner)

/**
 * Builds the icon content from the settings State and renders it at once.
 */
@Composable
internal fun laneControlIcon(adasSettings: State<AdasSettings>) = AdasIconContent(adasSettings).Content()

@Composable
internal fun objectsIcon(adasSettings: State<AdasSettings>) = ObjectsIconContent(adasSettings).Content()

@Composable
internal fun speedCamsIcon(adasSettings: State<AdasSettings>) = SpeedCamIconContent(adasSettings).Content()

/** Правая колонка экрана предпросмотра: переключатели помощи водителю. */
@Composable
fun AnimatedVisibilityScope.AdasControls(
    gap: Dp,
    btn: Dp,
    cameraViewModel: CameraViewModel,
    onOpenCalibration: () -> Unit,
    adasSettings: AdasSettings,
    onBanner: (String) -> Unit,
) {
    // The State's value follows the newest adasSettings on each recomposition, so click handlers
    // reading .value never act on a stale copy.
    val settings = rememberUpdatedState(adasSettings)
    // Keyed on onBanner, so a new sink is made only when the callback changes. It starts with an
    // empty message.
    val banner = remember(onBanner) { BannerSink("", onBanner) }
    // Builds a fresh content object on each recomposition and invokes it with this scope.
    AdasButtonsContent(gap, btn, cameraViewModel, onOpenCalibration, settings, banner)(this)
}
