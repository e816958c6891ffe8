/*
 * Plain value holder for a DLNA device's name, id, location and control URL.
 */
package com.garlenex.player.cast

data class DlnaDevice(
    val name: String,
    val id: String,
    val location: String,
    val controlUrl: String = ""
)
