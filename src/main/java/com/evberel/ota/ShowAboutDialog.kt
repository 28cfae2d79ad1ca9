/*
 * A () -> Unit callback holding the dialog's MutableState; calling it again while the dialog is
 * shown changes nothing.
 */
package com.evberel.ota

import androidx.compose.runtime.MutableState

/**
 * Sets the shared flag to true so readers recompose showing the dialog.
 */
internal class ShowAboutDialog(private val isShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isShown.value = true
    }
}
