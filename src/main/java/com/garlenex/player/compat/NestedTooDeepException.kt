/*
 * Exception thrown when playlist nesting passes the parser's depth limit.
 */
package com.garlenex.player.compat

class NestedTooDeepException(
    message: String = "M3U8 嵌套层级超过限制"
) : RuntimeException(message)
