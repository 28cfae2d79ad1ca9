/*
 * A () -> Unit click handler that reads activity.model on each call, not at construction.
 */
package com.evberel.ota

/**
 * Forwards the action to the activity's model to start the firmware upload.
 */
internal class UploadFirmwareClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.model.uploadFirmware()
    }
}
