/*
 * Builds a device identifier for DRM key requests by joining the Android ID and four Build fields
 * with "|" and returning their SHA-256 digest as lowercase hex.
 */
package com.garlenex.player.internal.drm

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 设备指纹生成（SHA-256）
 *
 * 基于设备标识生成指纹，用于 DRM 密钥请求。
 */
object DeviceFingerprint {

    /**
     * 生成设备指纹。
     * 使用 Android ID + 构建信息 + 硬件信息的 SHA-256 哈希。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun generate(context: Context): String {
        // A null Android ID falls back to "unknown", so a hash is still produced.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        val rawFingerprint = buildString {
            append(androidId)
            append("|")
            append(Build.BOARD)
            append("|")
            append(Build.DEVICE)
            append("|")
            append(Build.HARDWARE)
            append("|")
            append(Build.MODEL)
        }

        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(rawFingerprint.toByteArray())
        // Each of the 32 digest bytes becomes two hex digits, with -1 giving "ff", so the result
        // is 64 characters.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
