/*
 * Manages a BLE link to a device that has one custom service with a command/answer pair and a data
 * pair of characteristics. The GATT callback looks for the service and all four characteristics
 * and then publishes isConnected. Initialization then negotiates the MTU and subscribes to both
 * answer characteristics in one atomic queue. Callers send two-byte little-endian command codes
 * with writeCommand or writeCommandWithData. Answer-data notifications collect in byteStream until
 * an answer notification brings result and command codes; dataHandler then receives all three and
 * the buffer resets. When services are invalidated, the characteristics are dropped and a local
 * pseudoDisconnect is reported.
 */
package com.evberel.ota

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.WriteProgressCallback
import timber.log.Timber

/**
 * dataHandler receives every completed answer as command, result and payload. It is also called
 * once with pseudoDisconnect when the connection's services go away.
 */
class BleConnectionManager(
    context: Context,
    private val dataHandler: (
        command: UShort,
        result: UShort,
        payload: ByteArray?
    ) -> Unit
) : BleManager(context) {

    /**
     * Becomes true as soon as discovery finds all four characteristics, without waiting for
     * initialize's queue to finish, and false again on invalidation.
     */
    val isConnected = MutableStateFlow(false)

    /**
     * The command and answer characteristics carry only the two-byte codes; they are null until
     * discovery succeeds and again after invalidation.
     */
    private var commandChar: BluetoothGattCharacteristic? = null
    private var answerChar: BluetoothGattCharacteristic? = null

    /**
     * commandDataChar receives payloads written in packets by writeCommandWithData, while
     * answerDataChar notifications are appended to byteStream.
     */
    private var commandDataChar: BluetoothGattCharacteristic? = null
    private var answerDataChar: BluetoothGattCharacteristic? = null

    /**
     * Invoked with the size of each data packet sent
     */
    lateinit var callback: (size: Int) -> Unit

    /**
     * BleManager uses this callback for discovery, initialization and invalidation on each
     * connection.
     */
    override fun getGattCallback(): BleManagerGattCallback = GattCallback()

    /**
     * Sends a bare command as two little-endian bytes with no acknowledgement; for example,
     * confirmUpgrade 0x0001 goes out as [0x01, 0x00]. The request is only queued, so true is
     * returned before the write happens, and a failure only reaches the log.
     */
    @Synchronized
    fun writeCommand(command: UShort): Boolean {
        Timber.i("Writing command $command")
        lastCommand = command
        lastData = ByteArray(0)
        writeCharacteristic(commandChar, command.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .done {
                Timber.i("Command $command written")
            }
            .fail { _, status ->
                Timber.e("Failed to write command char; status: $status")
            }
            .enqueue()
        return true
    }

    /**
     * The atomic queue keeps three writes in order with no other request between them:
     * firstCommand, then data split into MTU-sized packets, then secondCommand. Progress reports
     * each packet's size through callback, so callback must be assigned before this runs. As with
     * writeCommand, true only means the requests were queued.
     */
    @Synchronized
    fun writeCommandWithData(
        firstCommand: UShort,
        data: ByteArray,
        secondCommand: UShort
    ): Boolean {
        beginAtomicRequestQueue()
            .add(
                writeCharacteristic(commandChar, firstCommand.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            ).add(
                writeCharacteristic(commandDataChar, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    .split(Progress())
                    .done {
                        Timber.i("Data written")
                    }
                    .fail { _, status ->
                        val error =
                            when (status) {
                                FailCallback.REASON_DEVICE_DISCONNECTED -> "disconnect"
                                FailCallback.REASON_DEVICE_NOT_SUPPORTED -> "not supported"
                                FailCallback.REASON_NULL_ATTRIBUTE -> "null"
                                FailCallback.REASON_REQUEST_FAILED -> "req failed"
                                FailCallback.REASON_TIMEOUT -> "timeout"
                                FailCallback.REASON_VALIDATION -> "validation"
                                FailCallback.REASON_CANCELLED -> "cancelled"
                                FailCallback.REASON_BLUETOOTH_DISABLED -> "bt disable"
                                else -> "wtf"
                            }
                        Timber.e("Failed to write data char; status: $status; error: $error")

                    }
            ).add(
                writeCharacteristic(commandChar, secondCommand.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            ).enqueue()
        return true
    }

    private var lastCommand: UShort = 0xFFFFu
    private var lastData: ByteArray = byteArrayOf()

    /**
     * Called once for each packet that split produces, with that packet's length.
     */
    private inner class Progress : WriteProgressCallback {
        override fun onPacketSent(
            device: BluetoothDevice,
            data: ByteArray?,
            packetNumber: Int
        ) {
            data?.let { callback(it.size) }
        }
    }

    private inner class GattCallback : BleManagerGattCallback() {

        /**
         * Holds the answerDataChar notifications received between two answerChar notifications. On
         * each answer it is handed to dataHandler and replaced with an empty array, so a payload's
         * bytes must arrive before its answer.
         */
        private var byteStream: ByteArray = byteArrayOf()

        /**
         * Discovery succeeds only if the service and all four characteristics exist. A missing one
         * returns false at once, which can leave earlier fields set while isConnected stays
         * unchanged.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val service = gatt.getService(Uuids.serviceUuid) ?: return false

            commandChar = service.getCharacteristic(Uuids.commandUuid) ?: return false
            answerChar = service.getCharacteristic(Uuids.answerUuid) ?: return false

            commandDataChar = service.getCharacteristic(Uuids.commandDataUuid) ?: return false
            answerDataChar = service.getCharacteristic(Uuids.answerDataUuid) ?: return false

            isConnected.value = true

            return true
        }

        /**
         * The notification callbacks are registered before notifications are enabled, so no early
         * notification goes unhandled. The MTU request is queued first, so the later data writes
         * are split at the negotiated size.
         */
        override fun initialize() {
            Timber.i("Init started")

            setNotificationCallback(answerChar)
                .with { _, data ->
                    data.value?.let {
                        // An answer holds the result in bytes 0-1 and the command in bytes 2-3,
                        // both little-endian. For example, [0x00, 0x00, 0x01, 0x00] gives result
                        // ok and command confirmUpgrade. A value shorter than four bytes makes
                        // getUShort throw.
                        val result = it.getUShort(0)
                        val command = it.getUShort(2)
                        Timber.i("Command $command completed; payload size: ${byteStream.size}; result $result")

                        dataHandler(command, result, byteStream)
                        byteStream = byteArrayOf()
                    }
                }

            setNotificationCallback(answerDataChar)
                .with { _, data ->
                    data.value?.let {
                        // Concatenation builds a new array, so an array already passed to
                        // dataHandler is never changed.
                        byteStream += it
                    }
                }

            beginAtomicRequestQueue()
                .add(
                    requestMtu(247)
                        .fail { _, status ->
                            Timber.e("Failed to negotiate MTU; error: $status")
                        }
                        .done {
                            Timber.i("MTU negotiated")
                        }
                ).add(
                    enableNotifications(answerChar)
                        .fail { _, status ->
                            Timber.e("Failed to subscribe to answerChar; error: $status")
                        }
                        .done {
                            Timber.i("subscribed to answerChar")
                        }
                ).add(
                    enableNotifications(answerDataChar)
                        .fail { _, status ->
                            Timber.e("Failed to subscribe to answerDataChar; error: $status")
                        }
                        .done {
                            Timber.i("subscribed to answerDataChar")
                        }
                )
                .fail { _, status ->
                    Timber.e("Something went wrong during connection init; error: $status")
                }
                .done {
                    Timber.i("Target initialized")
                }
                .enqueue()
        }

        /**
         * Clearing the characteristics and the flag, and then reporting pseudoDisconnect with ok
         * and an empty payload, lets dataHandler treat the loss of services like any other answer.
         */
        override fun onServicesInvalidated() {
            commandChar = null
            answerChar = null

            commandDataChar = null
            answerDataChar = null

            isConnected.value = false

            dataHandler(Commands.pseudoDisconnect, Results.ok, byteArrayOf())
        }
    }


    /**
     * Codes are written as two little-endian bytes and are compared with the command field of
     * answers.
     */
    object Commands {
        /**
         * Reported locally when the services are invalidated
         */
        const val pseudoDisconnect: UShort = 0xFFFFu

        const val startUpgrade: UShort = 0x0000u

        const val confirmUpgrade: UShort = 0x0001u
    }

    /**
     * Result codes come from the first two bytes of an answer notification and are passed to
     * dataHandler unchanged.
     */
    object Results {
        const val ok: UShort = 0x0000u

        const val unknownCmd: UShort = 0x00FFu

        const val updateConfirmWithoutStart: UShort = 0x00FEu

        const val updateWithoutStart: UShort = 0x00FDu
    }


    /**
     * All five UUIDs must match the device's GATT table exactly, or isRequiredServiceSupported
     * returns false.
     */
    private object Uuids {
        val serviceUuid = UUID.fromString("00000001-010a-efde-1523-785feabcd123")
        val commandUuid = UUID.fromString("00000002-010a-efde-1523-785feabcd123")
        val answerUuid = UUID.fromString("00000003-010a-efde-1523-785feabcd123")
        val commandDataUuid = UUID.fromString("00000004-010a-efde-1523-785feabcd123")
        val answerDataUuid = UUID.fromString("00000005-010a-efde-1523-785feabcd123")
    }

}
