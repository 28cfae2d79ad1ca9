package com.evberel.ota

import androidx.compose.runtime.MutableState

/**
 * Sets the shared flag to true so readers recompose showing the dialog.
 */
internal class MainActivity_AboutDialog_1_1(private val isShown: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        isShown.value = true
    }
}
