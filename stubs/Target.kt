// Stand-in for a BLE update target (a device, not rebuilt), on Robolectric's Bluetooth shadows.
// While switched on it advertises its name and manufacturer data to running scans; it serves the
// update service over GATT, answers the update commands as the app expects, keeps the image it
// received, and drops the link after a confirmed update, as a restarting target would. Every
// callback reaches the app posted on the main looper.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.timerTask
import org.robolectric.Shadows.shadowOf

class Target(val address: String, val name: String, private val manufacturerData: ByteArray?) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val main = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val service = BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var advertising: Timer? = null
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var begun = false

    /** What the target received: the image, the size of each data packet, each command. */
    val image = ByteArrayOutputStream()
    val packets = mutableListOf<Int>()
    val commands = mutableListOf<Int>()
    var mtu = 23

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        for (n in 2..5) {
            val notify = n % 2 == 1
            val c = BluetoothGattCharacteristic(uuid(n), if (notify) PROPERTY_NOTIFY else PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE)
            if (notify) c.addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_WRITE))
            service.addCharacteristic(c)
        }
    }

    fun switchOn() {
        advertising = Timer(true).apply { schedule(timerTask { main.post(::advertise) }, 0, 500) }
    }

    fun switchOff() {
        advertising?.cancel()
        advertising = null
    }

    /** Hands one advertisement to every running scan, as the Bluetooth stack does. */
    private fun advertise() {
        if (advertising == null) return
        val ad = ByteArrayOutputStream()
        fun field(type: Int, data: ByteArray) = ad.write(byteArrayOf((data.size + 1).toByte(), type.toByte()) + data)
        field(0x01, byteArrayOf(0x06))
        field(0x09, name.toByteArray())
        manufacturerData?.let { field(0xFF, it) }
        // Every advertisement reports a fixed RSSI of -50, unlike a radio link, whose signal
        // strength varies.
        val result = ScanResult(device, 0x13, 1, 0, 0xFF, 127, -50, 0, ScanRecord.parseFromBytes(ad.toByteArray()),
            SystemClock.elapsedRealtimeNanos())
        // The result reaches every registered callback whatever ScanFilter or ScanSettings the
        // scan was started with, whereas Android's stack delivers only matching results, so any
        // filtering seen in tests happens in the app or its scanner library.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** A new GATT connection from the app: serve the update service and relay its callbacks. */
    private fun accept(connection: BluetoothGatt) {
        val shadow = shadowOf(connection)
        shadow.addDiscoverableService(service)
        service.characteristics.forEach(shadow::allowCharacteristicNotification)
        gatt = connection
        app = shadow.gattCallback
        shadow.gattCallback = Relay(shadow.gattCallback)
        // The connection is reported as soon as the main looper runs and always succeeds, whereas
        // a real device can fail to connect or time out.
        main.post { shadow.notifyConnection(address) }
    }

    /** The peer drops the link, as when the target restarts. */
    fun drop() = main.post { app?.onConnectionStateChange(gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED) }

    private fun received(characteristic: UUID, value: ByteArray) {
        if (characteristic == uuid(4)) {
            if (!begun) {
                answer(0xFD, 0)
                return
            }
            image.write(value)
            packets += value.size
            return
        }
        val command = (value[0].toInt() and 0xFF) or (value[1].toInt() and 0xFF shl 8)
        commands += command
        when {
            command == 0 -> {
                begun = true
                image.reset()
                packets.clear()
                answer(0, 0)
            }
            command == 1 && begun -> {
                begun = false
                answer(0, 1)
                drop()
            }
            command == 1 -> answer(0xFE, 1)
            else -> answer(0xFF, command)
        }
    }

    /** An answer: result, then command, two little-endian bytes each, on the answer characteristic. */
    private fun answer(result: Int, command: Int) = main.post {
        val value = byteArrayOf(result.toByte(), (result shr 8).toByte(), command.toByte(), (command shr 8).toByte())
        app?.onCharacteristicChanged(gatt!!, service.getCharacteristic(uuid(3)), value)
    }

    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            this@Target.mtu = mtu
            main.post { app.onMtuChanged(gatt, mtu, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            main.post { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            received(characteristic.uuid, characteristic.value.clone())
            main.post { app.onCharacteristicWrite(gatt, characteristic, status) }
        }
    }

    private companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun uuid(n: Int): UUID = UUID.fromString("0000000$n-010a-efde-1523-785feabcd123")
    }
}
