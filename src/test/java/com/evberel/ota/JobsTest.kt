/*
 * Robolectric tests that drive MainActivity through its on-screen texts against the stubs: Android
 * launches it and answers permission requests, Picker answers the firmware request, and Target
 * advertises and serves updates over GATT. Waits go through Android.waitFor, which keeps the main
 * looper running so that timers and posted Bluetooth callbacks fire. Some checks read
 * activity.model and, by reflection, its private BLE manager.
 */
package com.evberel.ota

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.LocalDateTime
import kotlin.random.Random
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Android
import stubs.Picker
import stubs.Target

/** One test a job of the app, run as Android starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val screen get() = Android.screen(compose)
    /**
     * Scan callbacks registered with the shadow scanner at the moment of reading; an empty list
     * means no scan is running.
     */
    private val scans get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private val targets = mutableListOf<Target>()

    /**
     * n becomes the address's last digit and the last byte of the default manufacturer data, so it
     * must stay within 0 to 9; data = null advertises none.
     */
    private fun target(n: Int, name: String = "ItBlueSens", data: ByteArray? = byteArrayOf(0x59, 0, n.toByte())) =
        Target("C0:FF:EE:00:00:0$n", name, data).apply { switchOn() }.also { targets += it }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        // Switching off cancels each target's advertising timer, which would otherwise keep
        // posting after the test.
        targets.forEach { it.switchOff() }
        scenario?.close()
    }

    private fun launch(grant: Boolean): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs the block on the main thread and returns when it is done, so activity is
        // assigned before the return.
        scenario = Android.launch(grant).apply { onActivity { activity = it } }
        return activity
    }

    /**
     * Random is seeded with size, so equal sizes give equal bytes from run to run.
     */
    private fun firmware(size: Int) = File.createTempFile("firmware", ".bin").apply { writeBytes(Random(size).nextBytes(size)) }

    /** Starts the app with the Bluetooth permissions granted before. */
    private fun launchGranted(): MainActivity {
        // Both permissions are held before the activity starts, unlike in start, which grants them
        // one request at a time.
        shadowOf(Android.app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        return launch(true)
    }

    private fun pick(activity: MainActivity, file: File?, pipe: Boolean = false) {
        click("Select firmware")
        Picker.answer(activity, file, pipe)
    }

    private fun scanAndSelect() {
        click("Scan BLE")
        Android.waitFor { "Select" in screen }
        click("Select")
    }

    @Test
    fun start() {
        val activity = launch(false)
        assertTrue(screen.containsAll(listOf("Select firmware", "Scan BLE", "Status", "0.0%", "DFU", "About")))
        assertTrue(scans.isEmpty())
        // the scan waits for both permissions, asked one after the other
        Android.grant(activity)
        assertTrue(scans.isEmpty())
        Android.grant(activity)
        assertEquals(1, scans.size)
        // the one-second timer drops a device not seen for over 10 seconds
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09")
        // The entry is stamped 11 s ago, already past the 10 s limit, so the next timer tick
        // should remove it well inside waitFor's default 10 s.
        activity.model.deviceList.add(Pair(device, LocalDateTime.now().minusSeconds(11)))
        Android.waitFor { activity.model.deviceList.isEmpty() }
    }

    @Test
    fun chooseFirmware() {
        val activity = launchGranted()
        val file = firmware(10)
        pick(activity, file)
        // The name shown is the DISPLAY_NAME that Picker's provider returns for the content URI.
        compose.onNodeWithText(file.name).assertExists()
        val uri = activity.model.firmwareUri.value!!
        assertArrayEquals(file.readBytes(), activity.contentResolver.openInputStream(uri)!!.readBytes())
        pick(activity, null)
        assertSame(uri, activity.model.firmwareUri.value)
        activity.model.setFirmwareUri(Uri.parse("file:///a/b/app.zip"))
        compose.onNodeWithText("app.zip").assertExists()
    }

    @Test
    fun scanAndPick() {
        val target = target(1)
        // Targets 2 and 3 differ from target 1 only in name and in lacking manufacturer data; the
        // check below expects neither on screen.
        target(2, name = "Other")
        target(3, name = "CanUzel", data = null)
        val activity = launchGranted()
        click("Scan BLE")
        click("Stop")
        assertFalse("Stop" in screen)
        assertTrue(scans.isEmpty())
        click("Scan BLE")
        Android.waitFor { "Address: C0:FF:EE:00:00:01" in screen }
        // Target advertises every 500 ms, so target 1 is seen again during this pause, yet its
        // details must appear only once.
        pause(1500)
        assertEquals(listOf("Is BLE: 2", "Name: ItBlueSens", "Address: C0:FF:EE:00:00:01"),
            screen.filter { it.startsWith("Is BLE") || it.startsWith("Name") || it.startsWith("Address") })
        click("Select")
        assertTrue("ItBlueSens C0:FF:EE:00:00:01" in screen)
        assertFalse("Stop" in screen)
        assertTrue(scans.isEmpty())
        target.switchOff()
        // Expiry needs more than 10 s without an advertisement plus a timer tick, hence the 15 s
        // wait.
        Android.waitFor(15) { activity.model.selectedDevice.value == null }
        assertTrue(activity.model.deviceList.isEmpty())
        assertFalse("ItBlueSens C0:FF:EE:00:00:01" in screen)
    }

    @Test
    fun upload() {
        val target = target(1)
        val file = firmware(5000)
        val activity = launchGranted()
        pick(activity, file)
        click("DFU")
        assertTrue(shadowOf(target.device).bluetoothGatts.isEmpty())
        scanAndSelect()
        // DFU is clicked twice, yet the check further down expects the device to hold a single
        // GATT connection.
        click("DFU")
        click("DFU")
        Android.waitFor { "ok" in screen }
        assertTrue("100.0%" in screen)
        assertArrayEquals(file.readBytes(), target.image.toByteArray())
        // Target logs command 0 when an update begins and command 1 when it is confirmed.
        assertEquals(listOf(0, 1), target.commands)
        assertEquals(247, target.mtu)
        // ATT uses 3 bytes of each packet, so at MTU 247 a data write carries at most 244 bytes
        // and 5000 bytes need several writes.
        assertTrue(target.packets.size > 1 && target.packets.all { it <= target.mtu - 3 })
        assertEquals(1, shadowOf(target.device).bluetoothGatts.size)
        // a file streamed through a pipe, of unknown length and read in parts, goes whole too
        val streamed = firmware(100_000)
        pick(activity, streamed, pipe = true)
        // Target drops the link after a confirmed update, and the next DFU waits until the manager
        // reports that.
        Android.waitFor { !manager(activity.model).isConnected.value }
        click("DFU")
        Android.waitFor(30) { "ok" in screen }
        assertArrayEquals(streamed.readBytes(), target.image.toByteArray())
    }

    @Test
    fun about() {
        launchGranted()
        click("About")
        compose.onNodeWithText("ver 1.0").assertExists()
        click("Close")
        assertFalse("ver 1.0" in screen)
        click("About")
        compose.waitForIdle()
        ShadowDialog.getLatestDialog().onBackPressed()
        assertFalse("ver 1.0" in screen)
    }

    @Test
    fun disconnect() {
        val target = target(1)
        val model = ViewModel(Android.app)
        val manager = manager(model)
        manager.connect(target.device).enqueue()
        Android.waitFor { manager.isReady }
        model.disconnect()
        Android.waitFor { model.statusText.value == "disconnected" }
        assertFalse(manager.isConnected.value)
    }

    @Test
    fun writeCommand() {
        val target = target(1)
        val answers = mutableListOf<Pair<Int, Int>>()
        val manager = BleConnectionManager(Android.app) { command, result, _ -> answers += Pair(command.toInt(), result.toInt()) }
        manager.connect(target.device).enqueue()
        Android.waitFor { manager.isReady }
        manager.writeCommand(0x42u)
        Android.waitFor { answers.isNotEmpty() }
        // Target answers any command other than 0 and 1 with result 0xFF, so the callback receives
        // (0x42, 0xFF).
        assertEquals(listOf(Pair(0x42, 0xFF)), answers)
    }

    @Test
    fun scanKnownMac() {
        target(1)
        target(2)
        val found = mutableListOf<String>()
        val scanner = BleScanner(BleScanner.ScanCallbackImpl({ _, result: ScanResult -> found += result.device.address }, null, null))
        scanner.startScanKnownMac("C0:FF:EE:00:00:02")
        // Both targets advertise, but three results all from the known address show that target 1
        // is kept out.
        Android.waitFor { found.size >= 3 }
        assertEquals(setOf("C0:FF:EE:00:00:02"), found.toSet())
        scanner.stopScan()
        assertTrue(scans.isEmpty())
    }

    companion object {
        /**
         * Waiting through waitFor rather than Thread.sleep keeps the main looper running, so
         * posted callbacks are not held back.
         */
        fun pause(millis: Long) {
            val start = System.currentTimeMillis()
            Android.waitFor { System.currentTimeMillis() - start > millis }
        }

        /**
         * Reads the private field bleManager by reflection, so renaming that field breaks the
         * tests that use this.
         */
        fun manager(model: ViewModel) =
            ViewModel::class.java.getDeclaredField("bleManager").apply { isAccessible = true }.get(model) as BleConnectionManager
    }
}
