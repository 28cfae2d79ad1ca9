// The app's start: Android (Robolectric) launches MainActivity from its MAIN/LAUNCHER intent, the
// user grants the permissions, picks a firmware file (-Dfirmware=PATH, else a small one made here)
// and, with the update target stand-in advertising, scans, selects it and runs DFU; each screen's
// texts are printed.
package stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun show(step: String) = println("== $step\n" + Android.screen(compose).joinToString("\n"))

    @Test
    fun start() {
        val target = Target("C0:FF:EE:00:00:01", "ItBlueSens", byteArrayOf(0x59, 0x00, 0x01))
        target.switchOn()
        val firmware = System.getProperty("firmware")?.let(::File)
            ?: File.createTempFile("firmware", ".bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val scenario = Android.launch()
        show("start")
        compose.onNodeWithText("Select firmware").performClick()
        scenario.onActivity { Picker.answer(it, firmware) }
        show("firmware picked")
        compose.onNodeWithText("Scan BLE").performClick()
        scenario.onActivity(Android::grant)
        compose.onNodeWithText("Scan BLE").performClick()
        Android.waitFor { Android.screen(compose).contains("Select") }
        show("scan")
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("DFU").performClick()
        Android.waitFor(60) { Android.screen(compose).let { "ok" in it || "disconnected" in it || it.any { t -> t.startsWith("error") } } }
        show("DFU")
    }
}
