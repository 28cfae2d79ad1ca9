/*
 * Holds two prebuilt RowScope content lambdas, each showing one Text label, which callers pass
 * straight to a Button's content slot.
 */
package com.evberel.ota

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button contents shared by the activity's pieces: the device list's closing button and the about
 * dialog's confirm button.
 */
internal object ButtonContents {
    val stop: @Composable RowScope.() -> Unit = { Text("Stop") }

    val close: @Composable RowScope.() -> Unit = { Text("Close") }
}
