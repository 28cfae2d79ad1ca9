/*
 * Calling an instance inside composition draws a Material Button labelled by ButtonContents.close,
 * and its click writes false into the MutableState handed in at construction.
 */
package com.evberel.ota

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Confirm button content; tapping it clears the flag that keeps this dialog shown.
 */
internal class AboutDialogCloseButton(private val isShown: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Button(
            { isShown.value = false },
            content = ButtonContents.close
        )
    }
}
