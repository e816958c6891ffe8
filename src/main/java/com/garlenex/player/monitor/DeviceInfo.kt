/*
 * Holds one immutable description of the device's hardware, OS and network.
 */
package com.garlenex.player.monitor

data class DeviceInfo(
    val model: String,
    val manufacturer: String,
    val osVersion: Int,
    val totalMemoryMb: Long,
    val cpuCores: Int,
    val networkType: String
)
