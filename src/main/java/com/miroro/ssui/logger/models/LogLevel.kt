/*
 * Holds a default level name and a set of override rules; either may be null.
 */
package com.miroro.ssui.logger.models

data class LogLevel(val defaultLevel: String?, val overrides: Set<LogLevelOverride>?)
