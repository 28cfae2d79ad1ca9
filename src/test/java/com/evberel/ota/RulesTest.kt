/*
 * Robolectric tests of the rules the jobs rest on: little-endian command words, how
 * model.statusText follows the target's answers, and how validateDevices expires entries and
 * clears a selection.
 */
package com.evberel.ota

import android.bluetooth.BluetoothAdapter
import java.time.LocalDateTime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Android
import stubs.Target

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun answerParsing() {
        assertArrayEquals(byteArrayOf(0x02, 0x01), 0x0102.toUShort().toByteArray())
        // getUShort(1) reads bytes 1 and 2 low byte first, 0x01 then 0xFE, giving 0xFE01; at
        // offset 2 of three bytes the high byte is missing, so it throws.
        assertEquals(0xFE01.toUShort(), byteArrayOf(0x7F, 0x01, 0xFE.toByte()).getUShort(1))
        assertThrows(Exception::class.java) { byteArrayOf(0, 0, 0).getUShort(2) }
    }

    @Test
    fun statusFollowsAnswers() {
        val target = Target("C0:FF:EE:00:00:01", "ItBlueSens", null)
        val model = ViewModel(Android.app)
        val manager = JobsTest.manager(model)
        manager.connect(target.device).enqueue()
        Android.waitFor { manager.isReady }
        // Command 1 before any begin gets result 0xFE from Target, which shows as error fe.
        manager.writeCommand(1u)
        Android.waitFor { model.statusText.value == "error fe" }
        manager.writeCommand(0u)
        manager.writeCommand(0x42u)
        Android.waitFor { target.commands.size == 3 }
        // The answers to begin (result 0) and to 0x42 (result 0xFF) leave the status at error fe.
        JobsTest.pause(300)
        assertEquals("error fe", model.statusText.value)
        manager.writeCommand(1u)
        Android.waitFor { model.statusText.value == "ok" }
        // The ok from the confirmed update must survive the link dropping.
        target.drop()
        Android.waitFor { !manager.isConnected.value }
        assertEquals("ok", model.statusText.value)
    }

    @Test
    fun expiryAndUnpicking() {
        val model = ViewModel(Android.app)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val stale = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        val fresh = adapter.getRemoteDevice("C0:FF:EE:00:00:02")
        model.deviceList += Pair(stale, LocalDateTime.now().minusSeconds(11))
        model.deviceList += Pair(fresh, LocalDateTime.now().minusSeconds(9))
        // The stale entry, 11 s old, is past the 10 s limit, and the fresh one, 9 s old, is not;
        // expiry also clears a selection of the removed device.
        model.selectDevice(stale)
        model.validateDevices()
        assertEquals(listOf(fresh), model.deviceList.map { it.first })
        assertNull(model.selectedDevice.value)
        model.selectDevice(fresh)
        model.validateDevices()
        assertEquals(fresh, model.selectedDevice.value)
    }
}
