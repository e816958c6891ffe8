/*
 * Holds whether a switch happened and the variant that resulted.
 */
package com.garlenex.player.internal

data class AbrResult(
    val switched: Boolean,
    val newVariant: AbrVariant,
)
