/*
 * App theme wrapper: content is drawn inside MaterialTheme with its default colors, typography and
 * shapes.
 */
package com.evberel.ota.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun OtaUpdaterTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
