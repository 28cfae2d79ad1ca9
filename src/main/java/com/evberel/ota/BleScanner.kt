/*
 * Runs BLE scans through the compat scanner, either for one known address or for devices
 * advertising any of three names, and sends results to one ScanCallback. Each start first stops
 * the previous scan, and scanGoing makes stopScan act only while a scan is running.
 * ScanCallbackImpl passes each event on to an optional lambda.
 */
package com.evberel.ota

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import timber.log.Timber

class BleScanner(
    private val callback: ScanCallback
) {
    private val scanner = BluetoothLeScannerCompat.getScanner()
    var scanGoing = false

    /**
     * Uses low-power mode with a single address filter; setLegacy(false) lets extended
     * advertisements through as well.
     */
    fun startScanKnownMac(mac: String) {
        stopScan()

        val settings = ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build()

        val filters: MutableList<ScanFilter> = ArrayList()
        val filter = ScanFilter.Builder()
            .setDeviceAddress(mac)
            .build()
        filters.add(filter)

        scanGoing = true
        scanner.startScan(filters, settings, callback)
    }


    /**
     * Uses balanced mode. The filters in the list are alternatives, so a device matches when its
     * name equals any one of the three.
     */
    fun startScanUnknownMac() {
        stopScan()

        val settings = ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()

        val filters: MutableList<ScanFilter> = ArrayList()

        var filter: ScanFilter

        filter = ScanFilter.Builder()
            .setDeviceName("ItBlueSens")
            .build()
        filters.add(filter)

        filter = ScanFilter.Builder()
            .setDeviceName("CanUzel")
            .build()
        filters.add(filter)

        filter = ScanFilter.Builder()
            .setDeviceName("GtmCanServer")
            .build()
        filters.add(filter)

        scanGoing = true
        scanner.startScan(filters, settings, callback)
    }


    /**
     * Clearing the flag before stopping means a repeated call does nothing.
     */
    fun stopScan() {
        if (scanGoing) {
            scanGoing = false
            scanner.stopScan(callback)
        }
    }


    /**
     * Any lambda may be null; that event is then only logged for batch results and failures, or
     * ignored for a single result.
     */
    class ScanCallbackImpl(
        private val customOnScanResult: ((callbackType: Int, result: ScanResult) -> Unit)?,
        private val customOnBatchScanResults: ((results: List<ScanResult>) -> Unit)?,
        private val customOnScanFailed: ((errorCode: Int) -> Unit)?
    ) : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            customOnScanResult?.invoke(callbackType, result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            Timber.d("Found batch devices $results")
            customOnBatchScanResults?.invoke(results)
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Timber.e("Scan failed; error: $errorCode")
            customOnScanFailed?.invoke(errorCode)
        }
    }
}
