/*
 * Converts UShort values to and from little-endian byte pairs, so 0x0102 becomes [0x02, 0x01];
 * getUShort throws when fewer than two bytes remain at the offset.
 */
package com.evberel.ota

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun UShort.toByteArray() =
    byteArrayOf(toByte(), shr(8).toByte())

private fun UShort.shr(bitCount: Int): UShort =
    (toUInt() shr bitCount).toUShort()

internal fun ByteArray.getUShort(offset: Int) = when {
    size >= offset + 2 -> ByteBuffer
        .wrap(sliceArray(offset..(offset + 1)))
        .order(ByteOrder.LITTLE_ENDIAN)
        .short
        .toUShort()
    else -> throw Exception("Can't get UShort; array is too short")
}
