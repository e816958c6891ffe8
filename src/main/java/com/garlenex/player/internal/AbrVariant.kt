/*
 * Immutable value describing one stream variant; equality compares all four fields.
 */
package com.garlenex.player.internal

data class AbrVariant(
    val id: String,
    val codec: String,
    val resolution: String,
    val bandwidth: Long,
)
