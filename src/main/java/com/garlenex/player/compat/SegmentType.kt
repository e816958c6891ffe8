/*
 * Container formats that SegmentTypeDetector can recognise from leading bytes.
 */
package com.garlenex.player.compat

enum class SegmentType { MPEG_TS, FLV, AAC, MP4, UNKNOWN }
