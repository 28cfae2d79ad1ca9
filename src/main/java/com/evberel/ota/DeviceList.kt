/*
 * Draws the scan results as a centred lazy column: one read-only text field per entry of
 * model.deviceList, showing the device's address and name, with a Stop button as the last item.
 * Each field gets its own interaction source, which watches taps and calls model.selectDevice with
 * that row's device when a press is released. Stop sets the isShown state passed in to false, and
 * nothing here sets it back to true.
 */
package com.evberel.ota

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class DeviceList(private val model: ViewModel, private val isShown: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        LazyColumn(horizontalAlignment = Alignment.CenterHorizontally) {
            // Iterates a copy of deviceList, so each entry's first part gives the shown text and
            // selection target.
            items(model.deviceList.toList()) { pair ->
                // Selects the shown device when the read-only field is tapped
                val selectOnRelease = remember(pair) {
                    // remember keyed on the pair rebuilds this source whenever the row's pair
                    // changes, so the captured pair.first always names the device the field shows.
                    object : MutableInteractionSource {
                        /**
                         * With spare buffer and DROP_OLDEST, tryEmit never fails; slow collectors
                         * lose the oldest interactions.
                         */
                        override val interactions = MutableSharedFlow<Interaction>(
                            extraBufferCapacity = 16,
                            onBufferOverflow = BufferOverflow.DROP_OLDEST
                        )

                        override suspend fun emit(interaction: Interaction) {
                            // Only a release selects; a cancelled press does not.
                            if (interaction is PressInteraction.Release) {
                                model.selectDevice(pair.first)
                            }
                            // Every interaction, the release included, is still passed to the flow
                            // for the field's other collectors; with the buffer settings above,
                            // this emit does not suspend.
                            interactions.emit(interaction)
                        }

                        /**
                         * Bypasses the release check, so only emit can select.
                         */
                        override fun tryEmit(interaction: Interaction): Boolean {
                            return interactions.tryEmit(interaction)
                        }
                    }
                }
                // Value changes are ignored because the field is read-only.
                OutlinedTextField(
                    pair.first.address + " " + pair.first.name,
                    { },
                    readOnly = true,
                    interactionSource = selectOnRelease
                )
            }
            // Stop is added as an item after the rows, so it scrolls with the list rather than
            // staying pinned.
            item {
                Button(
                    { isShown.value = false },
                    content = ButtonContents.stop
                )
            }
        }
    }
}
