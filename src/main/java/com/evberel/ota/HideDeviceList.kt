/*
 * Callable as () -> Unit; each call writes false, so calling it twice does no more than calling it
 * once.
 */
package com.evberel.ota

import androidx.compose.runtime.MutableState

/**
 * Clears the shared flag, hiding the device list when this callback runs.
 */
internal class HideDeviceList(private val isShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isShown.value = false
    }
}
