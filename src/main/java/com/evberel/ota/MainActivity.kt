/*
 * Single-screen activity for a Bluetooth firmware update: the user picks a firmware file with the
 * system document picker, scans for devices and selects one, then starts the upload with the DFU
 * button and follows its progress. All shared state sits in the ViewModel held in model; the
 * composables collect its flows and call its methods, while the activity connects the Android
 * permission and document-picker result callbacks to it. Permissions are checked in onCreate and
 * again before each scan. A Timer calls validateDevices once per second from onCreate until
 * onDestroy cancels it, and the UI is set in onStart.
 */
package com.evberel.ota

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import com.evberel.ota.ui.theme.OtaUpdaterTheme
import timber.log.Timber
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
class MainActivity : ComponentActivity() {
    /**
     * Obtained lazily through viewModels(), so the same instance survives configuration changes;
     * Screen passes it into every composable.
     */
    internal val model: ViewModel by viewModels()

    /**
     * Assigned in onCreate and cancelled in onDestroy, so it exists for the whole life of the
     * activity.
     */
    private lateinit var timer: Timer

    /**
     * Returns true only if every needed permission was already granted. Otherwise it requests the
     * first missing one, as Android takes one request at a time; each grant callback checks again,
     * so the next is requested and the scan starts once all are granted. API 31+ needs
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while older releases need ACCESS_FINE_LOCATION.
     */
    private fun handlePermissions(): Boolean {
        var perm = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                perm = false
                request.launch(android.Manifest.permission.BLUETOOTH_SCAN)
            }

            // The perm guard keeps this to one launch per call; if SCAN was missing, CONNECT is
            // checked again from the grant callback.
            if (perm && ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                perm = false
                request.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            perm = false
            request.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return perm
    }

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity is started. A denial (result false) ends the chain until the user taps Scan again.
     * A scan started here does not set the Devices dialog flag, so no device list opens on this
     * path.
     */
    private val request =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
            if (result == true && handlePermissions()) {
                model.startScan()
            }
        }

    /**
     * Runs on the Timer's own background thread, not the main thread, so validateDevices is called
     * off the UI thread.
     */
    private val timerTask = object : TimerTask() {
        override fun run() {
            model.validateDevices()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.plant(Timber.DebugTree())

        // The return value is ignored; the call only launches any missing request so the grant
        // callback can start the scan.
        handlePermissions()

        timer = Timer()
        // A delay of 0 runs the task immediately, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000)
    }

    @Composable
    fun Devices(model: ViewModel) {
        // Local flag that shows the device dialog; remember keeps it across recompositions only.
        val scanning = remember { mutableStateOf(false) }

        val device by model.selectedDevice.collectAsState()

        Button(onClick = {
            if (handlePermissions()) {
                model.startScan()
                scanning.value = true
            }
        }) { Text("Scan BLE") }

        device?.let {
            Text("${it.name} ${it.address}")
        }

        if (scanning.value) {
            // Dismissing only hides the dialog; the scan keeps running in the model, as only
            // Select and Stop call stopScan.
            AlertDialog(onDismissRequest = { if (scanning.value) scanning.value = false },
                modifier = Modifier.fillMaxHeight(0.7f)
            ) {
                Card(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // Each entry is a pair, and only its first component, the device, is
                        // shown.
                        val devices = model.deviceList
                        LazyColumn(modifier = Modifier.weight(1f)) {
                            items(devices.size) { index ->
                                val item = devices[index].first
                                Row {
                                    Column {
                                        Text(
                                            "Is BLE: %s".format(
                                                item.type
                                            )
                                        )
                                        item.name?.let { Text("Name: %s".format(it)) }
                                        Text("Address: %s".format(item.address))
                                    }
                                    Spacer(modifier = Modifier.weight(1f))
                                    // Selection is stored before the scan is stopped and the
                                    // dialog closed.
                                    TextButton(
                                        onClick = {
                                            model.selectDevice(item)
                                            model.stopScan()
                                            scanning.value = false
                                        },
                                        content = { Text("Select") })
                                }
                                Spacer(modifier = Modifier)
                            }
                        }

                        TextButton(
                            onClick = {
                                model.stopScan()
                                scanning.value = false
                            }, modifier = Modifier.fillMaxWidth(),
                            content = { Text("Stop") }
                        )
                    }
                }
            }
        }
    }

    private val pickFirmware =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                // Only a RESULT_OK pick reaches the model; a cancelled picker leaves the previous
                // URI in place.
                val uri = data!!.data!!
                model.setFirmwareUri(uri)
            }
        }

    /**
     * Prefers the provider's display name for content URIs and otherwise falls back to the last
     * segment of the URI path.
     */
    private fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even when reading throws, and accepts a null cursor.
            cursor.use { cursor ->
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result =
                            cursor.getString(
                                if (cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) > 0) {
                                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                } else {
                                    0
                                }
                            )
                    }
                } catch (e: Exception) {
                    // The error is only printed; result stays null, so the path fallback below
                    // runs.
                    e.printStackTrace()
                }
            }
        }
        if (result == null) {
            // Example: the path /downloads/fw.bin is cut after its last separator to give fw.bin;
            // a path without a separator is returned whole.
            result = uri.path!!
            val cut = result.lastIndexOf(File.separator)
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }

    private fun selectImage() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        pickFirmware.launch(intent)
    }

    @Composable
    fun FileSelector(model: ViewModel) {
        val uri by model.firmwareUri.collectAsState()

        Button(onClick = { selectImage() }) { Text("Select firmware") }

        // The name lookup runs on each recomposition while a URI is set, so a content URI is
        // queried every time.
        uri?.let { Text(getFileName(this, it)) }
    }

    // Rounds the value to the given number of decimal places
    private fun format(input: Float, precision: Int): Float {
        // One extra decimal is formatted first and rounding happens below. Example: 45.678 with
        // precision 1 gives "%.2f", "45.68", then 45.68 × 10 = 456.8, rounded to 457, divided by
        // 10 gives 45.7.
        val formatString = "%.${(precision + 1)}f"
        // Locale.ENGLISH forces a '.' decimal separator so toFloat can parse the string in any
        // device locale.
        val formatted = String.format(Locale.ENGLISH, formatString, input)
        val num = formatted.toFloat()
        val factor = 10.0.pow(precision.toDouble()).toFloat()

        return (num * factor).roundToInt() / factor
    }

    @Composable
    fun Status(model: ViewModel) {
        Text("Status")
        val progress by model.otaProgress.collectAsState()
        val status by model.statusText.collectAsState()

        // progress is used as a fraction, the same value the indicator takes, so 0.4567 shows as
        // 45.7%.
        Text("${format(progress * 100, 1)}%")

        LinearProgressIndicator(progress = progress)

        // An empty status hides the line instead of leaving a blank Text.
        if (status != "") {
            Text(status)
        }
    }

    override fun onStart() {
        super.onStart()

        // Content is set on every onStart rather than once in onCreate.
        setContent {
            Screen()
        }
    }

    @Composable
    fun Screen() {
        OtaUpdaterTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    FileSelector(model)
                    Devices(model)
                    // The weighted spacer pushes the status block and buttons to the bottom of the
                    // column.
                    Spacer(Modifier.weight(1f))
                    Status(model)
                    Row {
                        // UploadFirmwareClick is built with the activity and passed as the click
                        // handler, and a new instance is made on each recomposition.
                        Button(onClick = UploadFirmwareClick(this@MainActivity)) { Text("DFU") }
                        AboutDialog()
                    }
                }
            }
        }
    }

    @Composable
    fun AboutDialog() {
        val show = remember { mutableStateOf(false) }

        // The check only skips writing a value that is already true.
        Button(onClick = { if (show.value == false) show.value = true }) {
            Text(
                "About"
            )
        }

        if (show.value) {
            AlertDialog(onDismissRequest = { if (show.value == true) show.value = false },
                confirmButton = {
                    Button(onClick = { if (show.value == true) show.value = false }) {
                        Text("Close")
                    }
                },
                text = {
                    val version =
                        this.packageManager.getPackageInfo(this.packageName, 0).versionName
                    Text("ver $version")
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The scan is stopped before the timer is cancelled. purge then drops the cancelled task
        // from the timer's queue, so validateDevices is not called again.
        model.stopScan()
        timer.cancel()
        timer.purge()
    }
}
