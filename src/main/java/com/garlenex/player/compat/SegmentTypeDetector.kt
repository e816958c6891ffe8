/*
 * Guesses a segment's container format from magic bytes at the start of the data.
 */
package com.garlenex.player.compat

object SegmentTypeDetector {
    fun detect(data: ByteArray): SegmentType {
        if (data.isEmpty()) return SegmentType.UNKNOWN
        // The first matching branch wins, so any data whose first byte is the TS sync byte is
        // reported as TS. Length guards keep short arrays from indexing out of bounds, so FF F1
        // alone gives AAC.
        return when {
            // TS sync byte
            data[0] == 0x47.toByte() -> SegmentType.MPEG_TS
            // "FLV" signature
            data.size >= 3 && data[0] == 0x46.toByte() && data[1] == 0x4C.toByte() && data[2] == 0x56.toByte() -> SegmentType.FLV
            // ADTS sync word
            data.size >= 2 && data[0] == 0xFF.toByte() && (data[1].toInt() and 0xF0) == 0xF0 -> SegmentType.AAC
            // "ftyp" box type
            data.size >= 8 && data[4] == 0x66.toByte() && data[5] == 0x74.toByte() && data[6] == 0x79.toByte() && data[7] == 0x70.toByte() -> SegmentType.MP4
            else -> SegmentType.UNKNOWN
        }
    }
}
