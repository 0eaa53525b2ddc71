/*
 * Shows the list of recorded trips and a map of the selected trip, with Russian text throughout.
 * TripsScreen loads trip summaries from CameraViewModel, shows them as cards and asks before
 * deleting one. TripMapScreen reads the trip the view model holds as selected and loads its track
 * points. If there is internet, it draws them on a WebView page built from an asset template; if
 * not, it draws a speed-coloured sketch on a Canvas. Both screens share the title and duration
 * formatting helpers at the end.
 */
package com.valbenex.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.valbenex.app.track.TrackPoint
import com.valbenex.app.track.TripInfo
import com.valbenex.app.viewmodel.CameraViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlinx.coroutines.launch

// Header row title
private val TripsHeaderTitle: @Composable RowScope.() -> Unit = {
    Text(
        "\u041f\u043e\u0435\u0437\u0434\u043a\u0438",
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Список поездок. */
@Composable
fun TripsScreen(
    cameraViewModel: CameraViewModel,
    onBack: () -> Unit,
    onOpenMap: () -> Unit,
) {
    // Null means the list is still loading, while an empty list means it loaded with no trips, so
    // the two cases show different texts.
    var trips by remember { mutableStateOf<List<TripInfo>?>(null) }
    // Holds the trip waiting for the user to confirm deletion, and the dialog below is shown while
    // this is non-null.
    var confirmDelete by remember { mutableStateOf<TripInfo?>(null) }
    val scope = rememberCoroutineScope()
    val adas by cameraViewModel.adasSettings.collectAsState()

    // The Unit key makes this run once each time the screen enters composition.
    LaunchedEffect(Unit) {
        trips = cameraViewModel.trips()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF101010)),
    ) {
        NavHeader(onBack, TripsHeaderTitle)
        when {
            trips == null -> CenterText("Загрузка…")
            // The `!!` here and in items() depends on the null branch being tested first.
            trips!!.isEmpty() -> CenterText(
                if (adas.track) "Поездок пока нет. Трек записывается, когда есть сигнал GPS."
                else "Поездок нет. Включите «Записывать трек поездки» в настройках.",
            )
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id lets Compose match each card to its trip when the list is reloaded
                // after a deletion.
                items(trips!!, key = { it.id }) { trip ->
                    TripItem(trip, cameraViewModel, onOpenMap) { confirmDelete = trip }
                }
            }
        }
    }
    confirmDelete?.let { trip ->
        BigConfirmDialog(
            "Удалить поездку?",
            tripTitle(trip),
            "Удалить",
            {
                // The dialog closes at once, before the deletion runs. The list is then fetched
                // again so the deleted trip disappears.
                confirmDelete = null
                scope.launch {
                    cameraViewModel.deleteTrip(trip.id)
                    trips = cameraViewModel.trips()
                }
            },
            { confirmDelete = null },
        )
    }
}

/** Карта маршрута: WebView с GPS-треком. Без интернета — эскиз маршрута. */
@Composable
fun TripMapScreen(
    cameraViewModel: CameraViewModel,
    onBack: () -> Unit,
) {
    val selectedTrip = cameraViewModel.selectedTrip
    val context = LocalContext.current
    var points by remember { mutableStateOf<List<TrackPoint>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs again whenever a different trip id is selected. Both a missing trip and a null result
    // from tripPoints become an empty list, which ends in the "too few points" text and not in
    // endless loading.
    LaunchedEffect(selectedTrip?.id) {
        val trip = selectedTrip
        points = if (trip == null) emptyList() else cameraViewModel.tripPoints(trip.id) ?: emptyList()
    }

    // Connectivity is checked once, when the screen enters composition, so going online or offline
    // while it is shown does not switch between the map and the sketch.
    val online = remember { isOnline(context) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF101010)),
    ) {
        NavHeader(onBack) {
            Column(Modifier.weight(1f)) {
                Text(
                    selectedTrip?.let { tripTitle(it) } ?: "Поездка",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                selectedTrip?.let {
                    // With the ru locale the decimal separator is a comma. For example, 12.345 km,
                    // 75 minutes and 98 km/h give "12,3 км · 1 ч 15 мин · макс. 98 км/ч".
                    Text(
                        "%.1f км · %s · макс. %d км/ч".format(Locale("ru"), it.distanceKm, duration(it), it.maxSpeedKmh),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 20.sp,
                    )
                }
            }
            SmallButton("GPX") {
                // Does nothing when no trip is selected.
                val trip = selectedTrip ?: return@SmallButton
                // Shows the value returned by exportGpx after "Сохранено:", or a failure text when
                // it returns null.
                scope.launch { message = cameraViewModel.exportGpx(trip.id)?.let { "Сохранено: $it" } ?: "Не удалось сохранить" }
            }
        }
        message?.let { Text(it, color = dvrGreen, fontSize = 20.sp, modifier = Modifier.padding(start = 32.dp, bottom = 6.dp)) }

        val pts = points
        Box(Modifier.fillMaxSize()) {
            when {
                pts == null -> CenterText("Загрузка…")
                // A route needs at least two points to form one line segment.
                pts.size < 2 -> CenterText("В поездке слишком мало точек")
                !online -> {
                    // Оффлайн-режим: рисуем эскиз маршрута из точек трека.
                    TrackSketch(pts)
                    Text(
                        "Нет интернета — показана схема маршрута",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 18.sp,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(12.dp),
                    )
                }
                else -> {
                    // The HTML, which reads an asset file, is rebuilt only when the point list
                    // changes, not on every recomposition.
                    val html = remember(pts) { buildMapHtml(context, pts) }
                    // The factory runs once when the view is created, so the page is loaded with
                    // the HTML from that moment. onRelease destroys the WebView when it leaves
                    // composition.
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                webViewClient = WebViewClient()
                                // Loading the string with a base URL makes relative references
                                // inside the template resolve against that base.
                                loadDataWithBaseURL(
                                    "https://maps-viewer.example/", html, "text/html", "utf-8", null,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { it.destroy() },
                    )
                }
            }
        }
    }
}

/** Карточка поездки: время, расстояние, длительность, скорость; нажатие открывает карту. */
@Composable
private fun TripItem(trip: TripInfo, cameraViewModel: CameraViewModel, onOpenMap: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF1E1E1E))
            .clickable(onClick = OpenTripOnMapAction(cameraViewModel, trip, onOpenMap))
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the free width, which keeps the delete button at the right edge.
        Column(Modifier.weight(1f)) {
            Text(tripTitle(trip), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "%.1f км · %s · макс. %d км/ч".format(Locale("ru"), trip.distanceKm, duration(trip), trip.maxSpeedKmh),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 20.sp,
            )
        }
        SmallButton("Удалить", onDelete)
    }
}

@Composable
private fun SmallButton(text: String, onClick: () -> Unit) {
    // The minimum height of 72dp keeps the button a large touch target.
    Box(
        Modifier
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(buttonBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun CenterText(text: String) {
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 24.sp)
    }
}

/** Эскиз маршрута без интернета: нормализованные lat/lon точки на Canvas. */
@Composable
private fun TrackSketch(pts: List<TrackPoint>) {
    Canvas(Modifier.fillMaxSize().padding(40.dp)) {
        val minLat = pts.minOf { it.lat }
        val maxLat = pts.maxOf { it.lat }
        val minLon = pts.minOf { it.lon }
        val maxLon = pts.maxOf { it.lon }
        // Longitude degrees shrink by the cosine of latitude, so the route is scaled at its middle
        // latitude. At 60° cos is 0.5, so 0.02° of longitude spans as wide as 0.01° of latitude.
        val midLat = (minLat + maxLat) / 2
        val cosLat = cos(Math.toRadians(midLat))
        // The 1e-6 floor avoids dividing by zero when every point shares a longitude or latitude,
        // for example for a car that stood still.
        val spanX = ((maxLon - minLon) * cosLat).coerceAtLeast(1e-6)
        val spanY = (maxLat - minLat).coerceAtLeast(1e-6)
        // Taking the smaller ratio fits both axes in the canvas and keeps the shape undistorted.
        val scale = minOf(size.width / spanX, size.height / spanY).toFloat()
        // The leftover space is split evenly, which centres the route on the axis that was not
        // limiting.
        val offX = (size.width - (spanX * scale).toFloat()) / 2f
        val offY = (size.height - (spanY * scale).toFloat()) / 2f

        // Latitude is measured down from maxLat because canvas y grows downward.
        fun project(p: TrackPoint) = Offset(
            offX + ((p.lon - minLon) * cosLat * scale).toFloat(),
            offY + ((maxLat - p.lat) * scale).toFloat(), // lat вверх
        )
        // Each segment takes its colour from the speed at its end point: red at 90 km/h or more,
        // yellow at 60 or more, green below that.
        for (i in 1 until pts.size) {
            val sp = pts[i].speedKmh
            val color = when {
                sp >= 90f -> dvrRed
                sp >= 60f -> dvrYellow
                else -> dvrGreen
            }
            drawLine(color, project(pts[i - 1]), project(pts[i]), strokeWidth = 8f, cap = StrokeCap.Round)
        }
        // The start marker is green and the end marker is red. They are drawn after the lines so
        // they sit on top.
        drawCircle(dvrGreen, radius = 14f, center = project(pts.first()))
        drawCircle(dvrRed, radius = 14f, center = project(pts.last()))
    }
}

/** Вставляет точки трека в HTML-шаблон карты. */
private fun buildMapHtml(context: Context, pts: List<TrackPoint>): String {
    val template = context.assets.open("map/trip_map.html").bufferedReader().use { it.readText() }
    // Прореживание: шаг выборки — размер / 3000, последняя точка всегда включена.
    val step = maxOf(1, pts.size / 3000)
    val sampled = pts.filterIndexed { i, _ -> i % step == 0 || i == pts.size - 1 }
    fun json(p: TrackPoint) = "[${p.lat},${p.lon}]"
    // Builds a nested array such as [[55.7,37.6],[55.8,37.5]]. Kotlin's Double.toString always
    // uses a dot, whatever the locale.
    val array = sampled.joinToString(prefix = "[", postfix = "]", separator = ",") { json(it) }
    // The array text replaces every "__POINTS__" placeholder in the template.
    return template.replace("__POINTS__", array)
}

private fun isOnline(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    // Returns false when there is no active network or it reports no capabilities, and true when
    // it claims internet capability.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

private fun tripTitle(t: TripInfo): String {
    // The start shows day, month name in Russian and time, and the end shows only the time, so a
    // trip that passes midnight shows no second date.
    val start = SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(Date(t.startMs))
    val end = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(t.endMs))
    return "$start – $end"
}

private fun duration(t: TripInfo): String {
    // Whole minutes, with the remainder dropped. 135 minutes gives "2 ч 15 мин" and 59 minutes
    // gives "59 мин".
    val min = ((t.endMs - t.startMs) / 60_000).toInt()
    return if (min >= 60) "${min / 60} ч ${min % 60} мин" else "$min мин"
}
