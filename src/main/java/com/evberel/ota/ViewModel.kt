/*
 * Holds the screen state for finding nearby BLE devices and sending a firmware file to one of
 * them. Scan results fill deviceList with a last-seen time, and validateDevices drops stale
 * entries and clears the selection if it was one of them. uploadFirmware reads the chosen file
 * whole, resets the counters and passes the bytes to connectAndWrite, which connects through
 * BleConnectionManager and writes them between startUpgrade and confirmUpgrade. Progress comes
 * back through updateProgress and command results through bleHandler, and updateGoing blocks a
 * second upload until one of them clears it.
 */
package com.evberel.ota

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.evberel.ota.BleConnectionManager.Commands
import com.evberel.ota.BleConnectionManager.Results
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import no.nordicsemi.android.support.v18.scanner.ScanResult
import timber.log.Timber

class ViewModel(private val savedApplication: Application)
    : AndroidViewModel(savedApplication) {
    /**
     * Guards startScan and stopScan so repeated calls reach the scanner only once per change.
     */
    private var scanGoing: Boolean = false
    /**
     * Set by connectAndWrite; cleared when updateProgress counts every byte or when
     * pseudoDisconnect arrives in bleHandler.
     */
    private var updateGoing: Boolean = false
    private val _firmwareUri = MutableStateFlow<Uri?>(null)
    val firmwareUri: StateFlow<Uri?> = _firmwareUri.asStateFlow()
    /**
     * Pair<device, last seen>
     */
    val deviceList = mutableStateListOf<Pair<BluetoothDevice, LocalDateTime>>()
    private val _selectedDevice = MutableStateFlow<BluetoothDevice?>(null)
    val selectedDevice = _selectedDevice.asStateFlow()
    private val _otaProgress = MutableStateFlow<Float>(0f)
    val otaProgress = _otaProgress.asStateFlow()
    private val _statusText = MutableStateFlow<String>("")
    val statusText = _statusText.asStateFlow()
    private val bleScanner = BleScanner(BleScanner.ScanCallbackImpl(this::onScanResult, null, this::onScanFailed))
    private val bleManager = BleConnectionManager(savedApplication, this::bleHandler)
    private var fileSize: Int = 0
    private var sentSize: Int = 0

    fun startScan() {
        if (scanGoing) {
            return
        }
        scanGoing = true
        bleScanner.startScanUnknownMac()
        return
    }

    fun stopScan() {
        if (!scanGoing) {
            return
        }
        scanGoing = false
        bleScanner.stopScan()
        return
    }

    fun setFirmwareUri(newUri: Uri) {
        _firmwareUri.value = newUri
        return
    }

    internal fun onScanResult(callbackType: Int, result: ScanResult) {
        // The device is read before the record check, so a result without a device throws here.
        val device = result.device!!
        // Results without manufacturer-specific data are never listed.
        if (result.scanRecord == null || result.scanRecord!!.manufacturerSpecificData == null) {
            Timber.e("Failed to parse advertisement")
            return
        }
        var found = false
        // Entries are matched by address, so the list keeps one entry per device; a repeat keeps
        // the first BluetoothDevice object and only gets a new time.
        for (i in 0..<deviceList.size) {
            if (deviceList[i].first.address == device.address)
            {
                deviceList[i] = Pair(deviceList[i].first, LocalDateTime.now())
                found = true
                break
            }
        }
        if (!found) {
            deviceList.add(Pair(device, LocalDateTime.now()))
        }
        return
    }

    fun selectDevice(device: BluetoothDevice) {
        _selectedDevice.value = device
    }

    fun validateDevices() {
        val now = LocalDateTime.now()
        val iter = deviceList.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            // An entry seen at second 0 survives a check at second 10, since isBefore is strict,
            // and is removed by a check at second 11.
            if (entry.second.plus(10, ChronoUnit.SECONDS).isBefore(now)) {
                if (entry.first == selectedDevice.value) {
                    _selectedDevice.value = null
                }
                iter.remove()
            }
        }
    }

    private fun connectAndWrite(device: BluetoothDevice, data: ByteArray) {
        if (updateGoing) {
            return
        }
        updateGoing = true
        _statusText.value = ""
        // Write progress reaches updateProgress through this property, so it is set before the
        // connection starts.
        bleManager.callback = this::updateProgress
        // Without autoConnect, each attempt gives up after 5000 ms and is tried up to 5 more
        // times.
        bleManager
            .connect(device)
            .useAutoConnect(false)
            .timeout(5000)
            .retry(5)
            .done {
                Timber.i("Connected")
                // The firmware is written only once the connection is made.
                bleManager.writeCommandWithData(Commands.startUpgrade, data, Commands.confirmUpgrade)
            }
            .fail { _, status ->
                Timber.e("Failed to connect; error: $status")
            }
            .enqueue()
        return
    }

    fun disconnect() {
        bleManager
            .disconnect()
            .enqueue()
        return
    }

    /**
     * startUpgrade reports only failures, confirmUpgrade reports both outcomes, and
     * pseudoDisconnect ends the update. "disconnected" is shown only when no result text arrived,
     * because connectAndWrite clears the text before each connection.
     */
    private fun bleHandler(command: UShort, result: UShort, data: ByteArray?) {
        if (command == Commands.startUpgrade) {
            if (result != Results.ok) {
                // The result is shown in hex, so a result of 0x1A appears as "error 1a".
                _statusText.value = "error " + result.toString(16)
            }
        } else if (command == Commands.confirmUpgrade) {
            if (result != Results.ok) {
                _statusText.value = "error " + result.toString(16)
            } else {
                _statusText.value = "ok"
            }
        } else if (command == Commands.pseudoDisconnect) {
            updateGoing = false
            if (_statusText.value == "") {
                _statusText.value = "disconnected"
            }
        } else {
            Timber.e("Can't handle result of command $command")
        }
        return
    }

    fun uploadFirmware() {
        // Each missing precondition returns without changing any state or status text.
        if (selectedDevice.value == null) {
            return
        }
        if (firmwareUri.value == null) {
            return
        }
        if (updateGoing) {
            return
        }
        val resolver = savedApplication.contentResolver
        // A null stream from the resolver raises an exception instead of starting an update.
        val fileStream = resolver.openInputStream(firmwareUri.value!!) ?: throw Exception("wut2")
        // The stream is read to its end, as a provider may not know the length and a read may
        // return only a part.
        val byteArray = fileStream.readBytes()
        fileSize = byteArray.size
        sentSize = 0
        _otaProgress.value = 0f
        // fileSize is set before the write starts, because updateProgress divides by it.
        connectAndWrite(selectedDevice.value!!, byteArray)
        // Closing here is possible because the whole file is already in byteArray and the
        // connection only runs later from its queue.
        fileStream.close()
        return
    }

    internal fun updateProgress(bytesSent: Int) {
        // Each call adds the sent bytes: with fileSize 1000, four calls of 250 reach 1.0. The
        // update is marked finished when every byte of the file was sent.
        sentSize += bytesSent
        _otaProgress.value = sentSize.toFloat() / fileSize.toFloat()
        if (sentSize == fileSize) {
            updateGoing = false
        }
        return
    }

    internal fun onScanFailed(errorCode: Int) {
        // Failures leave scanGoing set, so startScan returns early until stopScan is called.
        return
    }
}
