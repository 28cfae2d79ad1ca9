/*
 * A () -> Unit callback object; every call writes false, so repeated dismissals leave the flag
 * false.
 */
package com.evberel.ota

import androidx.compose.runtime.MutableState

/**
 * Clears the shared flag so the about dialog is hidden on dismiss.
 */
internal class HideAboutDialog(private val isShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isShown.value = false
    }
}
