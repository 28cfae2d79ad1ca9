package com.evberel.ota

import androidx.compose.runtime.MutableState

/**
 * Clears the shared flag so the about dialog is hidden on dismiss.
 */
internal class MainActivity_AboutDialog_2_1(private val isShown: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        isShown.value = false
    }
}
