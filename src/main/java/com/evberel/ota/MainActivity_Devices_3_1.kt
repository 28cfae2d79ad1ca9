package com.evberel.ota

import androidx.compose.runtime.MutableState

/**
 * Clears the shared flag, hiding the device list when this callback runs.
 */
internal class MainActivity_Devices_3_1(private val isShown: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        isShown.value = false
    }
}
