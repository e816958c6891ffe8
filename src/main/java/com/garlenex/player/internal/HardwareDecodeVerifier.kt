package com.garlenex.player.internal

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

object HardwareDecodeVerifier {

    private const val PREFS_NAME = "garlenex_hw_verify"
    private const val CACHE_EXPIRY_MS = 604_800_000L // 7 days

    /**
     * Attempt to verify hardware decode support by starting a MediaCodec
     * with a small test format. Returns true if the hardware decoder can be
     * configured, started and stopped.
     */
    fun verify(mimeType: String = MediaFormat.MIMETYPE_VIDEO_AVC): Boolean {
        return try {
            // With no listed hardware decoder, this returns false without creating a codec.
            val codecName = findHardwareDecoder(mimeType) ?: return false

            val codec = MediaCodec.createByCodecName(codecName)
            try {
                // Uses a tiny 176x144 format, and only AVC gets an explicit Baseline profile and
                // level 1.
                val format = MediaFormat.createVideoFormat(mimeType, 176, 144)
                if (mimeType == MediaFormat.MIMETYPE_VIDEO_AVC) {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                    format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1)
                }
                // Any exception here reaches the outer catch and yields false, after release has
                // run.
                codec.configure(format, null, null, 0)
                codec.start()
                codec.stop()
            } finally {
                codec.release()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Read cached verification result. Returns null if no cache or cache expired.
     * @return true/false if cached result is fresh, null if cache miss or expired.
     */
    fun cachedResult(context: Context, mimeType: String): Boolean? {
        val prefs = getPrefs(context)
        val key = cacheKey(mimeType)
        val tsKey = "${key}_ts"
        // Presence depends on the result key, and a missing timestamp reads as 0, so it counts as
        // expired.
        if (!prefs.contains(key)) return null
        val ts = prefs.getLong(tsKey, 0L)
        // A timestamp in the future gives a negative age and counts as fresh.
        if (System.currentTimeMillis() - ts > CACHE_EXPIRY_MS) {
            // Expired — clear
            prefs.edit().remove(key).remove(tsKey).apply()
            return null
        }
        return prefs.getBoolean(key, false)
    }

    /**
     * Store verification result with current timestamp.
     */
    fun cacheResult(context: Context, mimeType: String, result: Boolean) {
        val prefs = getPrefs(context)
        val key = cacheKey(mimeType)
        prefs.edit()
            .putBoolean(key, result)
            .putLong("${key}_ts", System.currentTimeMillis())
            .apply()
    }

    /**
     * "video/avc" becomes "hw_verify_video_avc", and the timestamp uses the same key plus "_ts".
     */
    private fun cacheKey(mimeType: String): String = "hw_verify_${mimeType.replace('/', '_')}"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun findHardwareDecoder(mimeType: String): String? {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        // The first matching decoder in list order wins.
        return codecList.codecInfos
            .firstOrNull { info ->
                !info.isEncoder &&
                    info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } &&
                    isHardwareCodec(info)
            }
            ?.name
    }

    internal fun isHardwareCodec(info: MediaCodecInfo): Boolean {
        val name = info.name.lowercase()
        // Name prefixes of the platform's software decoders
        val softwarePrefixes = listOf("omx.google.", "c2.android.", "c2.google.")
        // Names are lowercased, so matching ignores case, and every other name counts as hardware.
        return softwarePrefixes.none { name.startsWith(it) }
    }
}
