/*
 * Hosts the app's single activity, which draws every screen with Compose and switches between them
 * by route name through a navigation graph. The camera and settings view models are created once
 * per activity and handed to every destination that needs them, so all screens read and change the
 * same state. The camera view model's bindService is called when the composition starts and
 * unbindService when it is disposed. The activity also reports to AppVisibility whether it is
 * currently started.
 */
package com.valbenex.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valbenex.app.ui.theme.ValbeNexTheme
import com.valbenex.app.util.AppVisibility
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.SettingsViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes both instances to this activity, so they outlive configuration changes
     * and are the same objects for every destination below.
     */
    private val cameraViewModel: CameraViewModel by viewModels()
    private val settingsViewModel: SettingsViewModel by viewModels()

    override fun onStart() {
        super.onStart()
        // super runs first here, but in onStop the flag is cleared before super, so the flag is
        // true only between onStart and onStop.
        AppVisibility.set(true)
    }

    override fun onStop() {
        AppVisibility.set(false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The Unit key never changes, so bindService runs once when the composition is created
            // and unbindService once when it is disposed, which keeps each bind paired with a
            // single unbind even across activity recreation.
            DisposableEffect(Unit) {
                cameraViewModel.bindService()
                onDispose { cameraViewModel.unbindService() }
            }

            ValbeNexTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The controller is remembered within this composition, so the back stack
                    // lasts only as long as the composition does.
                    val navController = rememberNavController()
                    // Route strings are matched as plain text, so each navigate() argument must
                    // equal one of the composable routes declared here.
                    NavHost(navController = navController, startDestination = "preview") {
                        composable("preview") {
                            CameraPreviewScreen(
                                cameraViewModel = cameraViewModel,
                                onOpenSettings = { navController.navigate("settings") },
                                onOpenFiles = { navController.navigate("files") },
                                onOpenCalibration = { navController.navigate("calibration") },
                            )
                        }
                        // Calibration can be opened from both preview and settings; popBackStack
                        // returns to whichever screen pushed it.
                        composable("calibration") {
                            CalibrationScreen(
                                cameraViewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                            )
                        }
                        composable("settings") {
                            SettingsScreen(
                                settingsViewModel = settingsViewModel,
                                cameraViewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                                onDiagnostics = { navController.navigate("diagnostics") },
                                onTrips = { navController.navigate("trips") },
                                onCalibration = { navController.navigate("calibration") },
                            )
                        }
                        // The files screen can push the player screen on top of itself.
                        composable("files") {
                            FilesScreen(
                                viewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                                onPlayer = { navController.navigate("player") },
                            )
                        }
                        composable("player") {
                            PlayerScreen(
                                cameraViewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                            )
                        }
                        // The trips screen can push trip_map, whose back action returns here.
                        composable("trips") {
                            TripsScreen(
                                cameraViewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                                onOpenMap = { navController.navigate("trip_map") },
                            )
                        }
                        composable("trip_map") {
                            TripMapScreen(
                                cameraViewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                            )
                        }
                        // Diagnostics is opened only from the settings screen.
                        composable("diagnostics") {
                            DiagnosticsScreen(
                                viewModel = cameraViewModel,
                                onBack = { navController.popBackStack() },
                            )
                        }
                    }
                }
            }
        }
    }
}
