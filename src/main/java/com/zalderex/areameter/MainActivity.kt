/*
 * Sets up the activity and its root composable. The activity builds the phone GPS source and two
 * stores and hands them to AreaMeterApp, which gets a MeasureViewModel through its factory and
 * collects the measuring state and the record list with lifecycle awareness. A location-permission
 * request, started once on entry, feeds hasPermission, which starts positioning and decides
 * whether a gate or a real screen is shown. The local screen variable switches between measuring
 * and saved records. User messages from the view model appear as snackbars and are cleared only
 * after being shown.
 */
package com.zalderex.areameter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalderex.areameter.data.CaptureStore
import com.zalderex.areameter.data.RecordStore
import com.zalderex.areameter.gnss.PhoneGpsSource
import com.zalderex.areameter.ui.AreaMeterTheme
import com.zalderex.areameter.ui.MeasureScreen
import com.zalderex.areameter.ui.MeasureViewModel
import com.zalderex.areameter.ui.RecordDetailScreen
import com.zalderex.areameter.ui.RecordsScreen
import kotlinx.coroutines.launch

/** 앱의 시작점. 실제 위치 소스와 저장소를 만들어 [AreaMeterApp] 에 넘긴다. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AreaMeterTheme {
                // The GPS source gets the application context, while both stores get the activity
                // itself.
                AreaMeterApp(PhoneGpsSource(applicationContext), RecordStore(this), CaptureStore(this))
            }
        }
    }
}

/**
 * 루트 배선. [PhoneGpsSource] 를 위치 소스로, [RecordStore] 를 저장소로
 * [MeasureViewModel.Factory] 에 넘겨 viewModel 에 주입한다.
 */
@Composable
fun AreaMeterApp(gpsSource: PhoneGpsSource, store: RecordStore, captureStore: CaptureStore) {
    val context = LocalContext.current
    // viewModel() returns the same instance for this owner across recompositions and configuration
    // changes, so the factory and the source and store passed here only matter when that instance
    // is first created.
    val viewModel: MeasureViewModel = viewModel(
        factory = MeasureViewModel.Factory(source = gpsSource, store = store)
    )
    // Both flows are collected only while the lifecycle is at least STARTED, so updates are not
    // gathered in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val records by viewModel.records.collectAsStateWithLifecycle()

    // 현재 화면(측정 / 저장 목록).
    var screen by remember { mutableStateOf(Screen.MEASURE) }

    // 위치 권한. FINE 또는 COARSE 중 하나라도 허용되면 통과한다.
    var hasPermission by remember {
        // The initial value comes only from the FINE check and is remembered, so it is not re-read
        // on recomposition; only the request callback below updates it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Both permissions go into one request, and the result counts as granted if either one is
    // allowed.
    val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // The callback runs after the system dialog closes; changing hasPermission recomposes and
    // re-keys the positioning effect below.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            hasPermission = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        }
    // Keyed on Unit, so this runs once when entering composition and not on later recompositions.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(permissions)
    }

    // 권한이 생겨야 위치를 받기 시작한다.
    LaunchedEffect(hasPermission) {
        // Re-runs only when hasPermission changes. A false-to-true flip starts positioning once;
        // staying true does not call it again.
        if (hasPermission) viewModel.startPositioning()
    }

    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // 화면 캡처. 뷰가 Activity 에 붙어 있지 않으면 캡처할 수 없음을 알린다.
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // The view's context may not be an Activity, for example when it is a wrapper, in which case
    // the cast yields null. Both coroutines use the composition scope and are cancelled if it
    // leaves.
    val onCapture: () -> Unit = {
        val activity = view.context as? Activity
        if (activity == null) {
            scope.launch { showCaptureUnavailable(snackbarHostState) }
        } else {
            scope.launch { captureScreen(activity, snackbarHostState, captureStore) }
        }
    }
    // VM 이 밀어 넣은 사용자 메시지를 스낵바로 표시 후 소거.
    LaunchedEffect(state.message) {
        // Copied to a local so the null check smart-casts; the delegated state property cannot be
        // smart-cast.
        val message = state.message
        if (message != null) {
            // showSnackbar suspends until the snackbar is dismissed or times out. If a new message
            // arrives first, the key changes and this coroutine is cancelled and restarted with
            // the new text.
            snackbarHostState.showSnackbar(message)
            // Clearing to null after display lets the same text show again later, because the key
            // then changes from null back to that text.
            viewModel.clearMessage()
        }
    }

    // Back is handled here only on the records screen: from a detail it returns to the list, and
    // from the list it returns to measuring. On the measuring screen the system default applies.
    BackHandler(enabled = screen == Screen.RECORDS) {
        if (records.selected != null) viewModel.selectRecord(null) else screen = Screen.MEASURE
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
        val screenModifier = Modifier.padding(innerPadding)
        // Order matters: missing permission is checked first, then GPS, and only then is the
        // chosen screen shown.
        when {
            !hasPermission -> Gate(
                title = "위치 권한이 필요합니다",
                body = "면적을 측정하려면 위치 권한을 허용해 주세요.",
                actionLabel = "권한 요청",
                onAction = { permissionLauncher.launch(permissions) },
                modifier = screenModifier,
            )
            // The GPS gate only blocks while no fix exists yet; once state holds a fix, GPS being
            // off no longer hides the screens.
            !gpsSource.isGpsEnabled && state.currentFix == null -> Gate(
                title = "GPS가 꺼져 있습니다",
                body = "설정에서 위치 기능을 켜야 측위가 시작됩니다.",
                actionLabel = "위치 설정 열기",
                onAction = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                modifier = screenModifier,
            )
            // 권한·GPS 를 지난 지속 저장 화면 — 목록이 단위를 따라 재포맷되게 현재 단위를 넘긴다.
            screen == Screen.RECORDS -> {
                // Copied to a local so the non-null branch can pass it as a smart-cast record.
                val selected = records.selected
                if (selected == null) {
                    // The list receives the current units, so it reformats when the user changes
                    // them on the measuring screen.
                    RecordsScreen(
                        state = records,
                        areaUnit = state.areaUnit,
                        lengthUnit = state.lengthUnit,
                        onOpen = SelectRecordRef(viewModel),
                        onBack = { screen = Screen.MEASURE },
                        modifier = screenModifier,
                    )
                } else {
                    // Reopen restores the record into the measuring state before switching
                    // screens; back only clears the selection and stays on the records screen.
                    RecordDetailScreen(
                        record = selected,
                        areaUnit = state.areaUnit,
                        lengthUnit = state.lengthUnit,
                        onReopen = {
                            viewModel.restoreRecord(selected)
                            screen = Screen.MEASURE
                        },
                        onDelete = { viewModel.deleteRecord(selected) },
                        onBack = { viewModel.selectRecord(null) },
                        modifier = screenModifier,
                    )
                }
            }
            else -> MeasureScreen(
                state = state,
                onSetMode = SetModeRef(viewModel),
                onAddPoint = AddPointRef(viewModel),
                onUndo = UndoRef(viewModel),
                onClearAll = ClearAllRef(viewModel),
                onToggleTracking = ToggleTrackingRef(viewModel),
                onSetTrackInterval = SetTrackIntervalRef(viewModel),
                onSave = SaveCurrentRef(viewModel),
                onSetAreaUnit = SetAreaUnitRef(viewModel),
                onSetLengthUnit = SetLengthUnitRef(viewModel),
                onCapture = onCapture,
                onOpenRecords = {
                    viewModel.loadRecords() // 목록을 다시 읽은 뒤 이동
                    screen = Screen.RECORDS
                },
                modifier = screenModifier,
            )
        }
    }
}

/**
 * Full-screen centred message with one action button; it stands in for the real screens whenever
 * permission or GPS blocks measuring.
 */
@Composable
private fun Gate(
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        // The padding separates the body from the title above and the button below.
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )
        // onAction comes from the caller: re-requesting permission or opening the location
        // settings.
        Button(onClick = onAction) { Text(actionLabel) }
    }
}
