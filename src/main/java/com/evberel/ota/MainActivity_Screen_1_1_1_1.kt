package com.evberel.ota

/**
 * Forwards the action to the activity's model to start the firmware upload.
 */
internal class MainActivity_Screen_1_1_1_1(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.model.uploadFirmware()
    }
}
