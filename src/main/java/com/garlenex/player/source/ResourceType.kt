package com.garlenex.player.source

/**
 * Sub-type for .zqmf resources (hot vs cold).
 * Only valid when sourceType == OWN_ZQMF.
 */
enum class ResourceType {
    /** Hot resource */
    HOT,
    /** Cold resource */
    COLD,
}
