package com.evberel.ota

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Confirm button content; tapping it clears the flag that keeps this dialog shown.
 */
internal class MainActivity_AboutDialog_3(private val isShown: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Button(
            { isShown.value = false },
            content = ComposableSingletonsMainActivityKt.lambda_6
        )
    }
}
